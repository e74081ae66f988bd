/*
 * Posts the robot operation endpoints and checks the orders FakePeers records on /rcs/task/push
 * and the other RCS paths, and the locks and auto tasks the service keeps. Robots and their nodes
 * come from the reset peers, and robot state is changed at the peer and followed by renewRobots.
 * Refusals are checked by code or by part of the message.
 */
package com.brameto.moiiom.wcs.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.SimbaTestBase;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.handler.manager.RobotLockManager;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 11: robot operations.
 */
class RobotControllerTest extends SimbaTestBase {

    @Test
    void robotActionSendsTheOrderAndLocksTheRobotToIt() throws Exception {
        // Action type 3 goes out as a charging order to a charging node, under an AUTO-Charging-
        // task number.
        assertThat(post("/business/robotAction", "{\"robotNo\":\"R1\",\"actionType\":3}").getIntValue("code")).isEqualTo(200);

        JSONObject order = PEERS.calls("/rcs/task/push").get(0);
        assertThat(order.getIntValue("taskType")).isEqualTo(3);
        assertThat(order.getString("actionNodeName")).isEqualTo("X2Y2Z1");
        assertThat(order.getString("taskNo")).startsWith("AUTO-Charging-R1-");
        assertThat(SpringUtils.getBean(RobotLockManager.class).checkRobotOnTaskLock("R1")).isTrue();
        // While R1 is locked to its order, a second action is refused.
        assertThat(post("/business/robotAction", "{\"robotNo\":\"R1\",\"actionType\":200}").getString("msg")).contains("已有任务");
        // Action type 1 for R2 and any action for the unknown R9 are refused.
        assertThat(post("/business/robotAction", "{\"robotNo\":\"R2\",\"actionType\":1}").getIntValue("code")).isEqualTo(500);
        assertThat(post("/business/robotAction", "{\"robotNo\":\"R9\",\"actionType\":3}").getIntValue("code")).isEqualTo(500);
    }

    @Test
    void robotActionReportsTheRcsRefusal() throws Exception {
        // The move below is refused at push time.
        PEERS.failing.put("/rcs/task/push", "node blocked");

        JSONObject answer = post("/business/robotMove", "{\"robotNo\":\"R2\",\"destNode\":\"X8Y1Z1\"}");

        assertThat(answer.getIntValue("code")).isEqualTo(500);
        assertThat(answer.getString("msg")).contains("node blocked");
        // A refused move leaves no auto task behind.
        assertThat(autoTaskManager.getRobotAutoTaskInfo("R2")).isNull();
    }

    @Test
    void robotMaintenanceStoresTheFlag() throws Exception {
        assertThat(post("/business/robotMaintenance", "{\"robotNo\":\"R2\",\"maintenance\":\"true\"}").getIntValue("code")).isEqualTo(200);

        assertThat(robotManager.getRobotInfo("R2").isMaintenance()).isTrue();
        assertThat(jdbc.queryForObject("SELECT robot_maintenance FROM wms_config_robot_info WHERE robot_no = 'R2'", Integer.class)).isEqualTo(1);
        // A missing maintenance value is refused.
        assertThat(post("/business/robotMaintenance", "{\"robotNo\":\"R2\"}").getIntValue("code")).isEqualTo(500);
    }

    @Test
    void robotMoveNeedsADestination() throws Exception {
        // Without a destination the move is refused; with one it is pushed as type 200.
        assertThat(post("/business/robotMove", "{\"robotNo\":\"R2\"}").getIntValue("code")).isEqualTo(500);
        assertThat(post("/business/robotMove", "{\"robotNo\":\"R2\",\"destNode\":\"X8Y1Z1\"}").getIntValue("code")).isEqualTo(200);
        assertThat(PEERS.calls("/rcs/task/push").get(0).getIntValue("taskType")).isEqualTo(200);
    }

    @Test
    void restoreRetryAndCancelGoToTheRcsForAKnownRobot() throws Exception {
        assertThat(post("/business/restoreRobot", "{\"robotNo\":\"R1\"}").getIntValue("code")).isEqualTo(200);
        assertThat(post("/business/restoreRobot", "{\"robotNo\":\"R9\"}").getIntValue("code")).isEqualTo(500);
        assertThat(post("/business/robotTaskRetry", "{\"robotNo\":\"R1\"}").getIntValue("code")).isEqualTo(200);
        assertThat(post("/business/robotTaskCancel", "{\"robotNo\":\"R1\"}").getIntValue("code")).isEqualTo(200);
        assertThat(post("/business/robotTaskCancel", "{}").getIntValue("code")).isEqualTo(500);

        // The R9 restore and the nameless cancel never reached the RCS: only three calls were
        // recorded, in order.
        assertThat(PEERS.calls).extracting(c -> c.getString("path"))
                .containsExactly("/rcs/robot/restore", "/rcs/task/retry", "/rcs/task/cancel");
    }

    @Test
    void robotTaskReSendSendsTheGetOrThePutByTheLoad() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        // Dispatching the task records its first push.
        taskManager.handleWcsTask();
        assertThat(post("/business/robotTaskReSend", "{\"robotNo\":\"R2\"}").getIntValue("code")).isEqualTo(200);
        // With a load reported, the next resend changes from type 1 to type 2.
        PEERS.robots.get("R2").put("hasPacket", true);
        renewRobots();
        assertThat(post("/business/robotTaskReSend", "{\"robotNo\":\"R2\"}").getIntValue("code")).isEqualTo(200);

        List<JSONObject> orders = PEERS.calls("/rcs/task/push");
        assertThat(orders).extracting(o -> o.getString("taskNo")).containsOnly(taskNo);
        // Pushes are the dispatch (1), the resend without a load (1) and the resend with a load
        // (2).
        assertThat(orders).extracting(o -> o.getIntValue("taskType")).containsExactly(1, 1, 2);
        // R1 holds no task, so the resend is refused.
        assertThat(post("/business/robotTaskReSend", "{\"robotNo\":\"R1\"}").getIntValue("code")).isEqualTo(500);
    }

    @Test
    void allRobotHomingSendsIdleRobotsAwayFromHomeToTheirHomingPoint() throws Exception {
        // R2 is reported at X8Y1Z1 before the homing call.
        PEERS.robots.get("R2").put("currNode", "X8Y1Z1");
        renewRobots();

        JSONObject answer = post("/business/allRobotHoming", "{}");

        assertThat(PEERS.calls("/rcs/task/push")).extracting(o -> o.getString("robotName") + "->" + o.getString("actionNodeName"))
                .containsExactlyInAnyOrder("R1->X1Y1Z1", "R3->X1Y1Z2");
        // R2 gets no order, and the answer names it instead.
        assertThat(answer.getString("msg")).contains("R2").contains("小车已经归位");
        config.setRun_mode("wait");
        // Homing is refused once the run mode is wait.
        assertThat(post("/business/allRobotHoming", "{}").getIntValue("code")).isEqualTo(500);
    }

    @Test
    void allRobotChargingFillsTheFreeChargingPlacesLowestBatteryFirst() throws Exception {
        // Refused while charging_station_number is still its default.
        assertThat(post("/business/allRobotCharging", "{}").getIntValue("code")).isEqualTo(500);
        config.setCharging_station_number(1);
        PEERS.robots.get("R2").remove("idleTime");   // a robot that reports no idle time is left out, not all robots
        renewRobots();

        // With one place set, the call is accepted.
        assertThat(post("/business/allRobotCharging", "{}").getIntValue("code")).isEqualTo(200);

        assertThat(PEERS.calls("/rcs/task/push")).extracting(o -> o.getString("robotName") + ":" + o.getIntValue("taskType"))
                .containsExactly("R3:3");
        // The next call is refused, since that place is already taken.
        assertThat(post("/business/allRobotCharging", "{}").getString("msg")).contains("上限");
    }
}
