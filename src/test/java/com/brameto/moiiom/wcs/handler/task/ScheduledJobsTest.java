/*
 * Runs the @Scheduled jobs by hand through runScheduled and checks what they change in the robot
 * cache, the task store, Redis, the database tables and the calls to the WMS and RCS peers.
 * Several tests chain jobs in a set order: doHandle dispatches, doHandleTaskStatusRefresh writes
 * the reported status to the database, doHandleLock reports to the WMS and clears the task's Redis
 * key, and doHandleFinish drops old tasks. Time limits are reached by moving recorded times into
 * the past rather than by waiting.
 */
package com.brameto.moiiom.wcs.handler.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.SimbaTestBase;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.RobotLockManager;
import com.brameto.moiiom.wcs.handler.manager.StationManager;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;
import com.brameto.moiiom.wcs.handler.manager.data.robotLock.VoTaskRobotStatusLock;
import com.brameto.moiiom.wcs.handler.monitor.ShuttleMonitor;
import com.brameto.moiiom.wcs.util.RedisServices;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.FixedDelayTask;

/**
 * Jobs 15 to 19: what runs by itself, through the @Scheduled methods.
 */
class ScheduledJobsTest extends SimbaTestBase {

    /**
     * Collects the taskStatus values reported to /wms/task/status for one task, in call order; the
     * filter keeps out reports for other tasks.
     */
    private List<String> reports(String taskNo) {
        return PEERS.calls("/wms/task/status").stream().filter(r -> taskNo.equals(r.getString("taskNo")))
                .map(r -> r.getString("taskStatus")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    void robotStateIsReadFromTheRcsEvery200ms() {
        // The cast fails unless the job is registered as a fixed-delay task, and the 200 ms
        // interval is asserted on it.
        assertThat(((FixedDelayTask) scheduled(SyncBusinessTask.class, "doHandleShuttleRobotStatus")).getInterval()).isEqualTo(200);
        PEERS.robots.get("R1").put("currNode", "X4Y2Z1");
        PEERS.robots.get("R1").put("batteryLevel", 55);
        // After the sync, R2's status is expected to read UNDEFINED because of this lag value, not
        // the status R2 itself reports.
        PEERS.robots.get("R2").put("lag", 20000);

        runScheduled(SyncBusinessTask.class, "doHandleShuttleRobotStatus");

        RobotInfo r1 = robotManager.getRobotInfo("R1");
        assertThat(r1.getRobotPosition()).isEqualTo("X4Y2Z1");
        assertThat(r1.getBatteryLevel()).isEqualTo(55);
        assertThat(robotManager.getRobotInfo("R2").getRobotStatus()).isEqualTo("UNDEFINED");
        // With the status endpoint failing, the next sync must keep the last known position rather
        // than clear it.
        PEERS.failing.put("/rcs/robot/status", "down");
        runScheduled(SyncBusinessTask.class, "doHandleShuttleRobotStatus");
        assertThat(robotManager.getRobotInfo("R1").getRobotPosition()).isEqualTo("X4Y2Z1");
    }

    @Test
    void dispatchSendsTheGetToTheNearestIdleRobotAndThePutOnceItHoldsTheLoad() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);

        runScheduled(SyncBusinessTask.class, "doHandle");

        assertThat(PEERS.calls("/rcs/task/push")).extracting(o -> o.getString("robotName") + ":" + o.getIntValue("taskType") + ":" + o.getString("actionNodeName"))
                .containsExactly("R2:1:X7Y7Z1");
        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.DISPATCHED);
        assertThat(SpringUtils.getBean(RobotLockManager.class).getRobotOnTask("R2").getTaskNo()).isEqualTo(taskNo);
        // The chosen robot is also written to the task's row in wms_record_task_business.
        assertThat(jdbc.queryForObject("SELECT task_robot_no FROM wms_record_task_business WHERE task_no = ?", String.class, taskNo)).isEqualTo("R2");

        // A second run before R2 reaches the pick node and holds the load must not send anything,
        // so the count stays at one push.
        runScheduled(SyncBusinessTask.class, "doHandle");
        assertThat(PEERS.calls("/rcs/task/push")).hasSize(1);
        // Once R2 stands on X7Y7Z1 with a load, the next run sends the type 2 order to the
        // destination X5Y5Z1.
        PEERS.robots.get("R2").put("currNode", "X7Y7Z1");
        PEERS.robots.get("R2").put("hasPacket", true);
        runScheduled(SyncBusinessTask.class, "doHandle");

        assertThat(PEERS.calls("/rcs/task/push")).extracting(o -> o.getString("robotName") + ":" + o.getIntValue("taskType") + ":" + o.getString("actionNodeName"))
                .containsExactly("R2:1:X7Y7Z1", "R2:2:X5Y5Z1");
    }

    @Test
    void statusGoesToTheDatabaseAndTheWmsThenTheTaskAndTheLockAreCleared() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        runScheduled(SyncBusinessTask.class, "doHandle");
        PEERS.robots.get("R2").put("hasPacket", true);
        runScheduled(SyncBusinessTask.class, "doHandle");
        // The finish is reported the way the RCS reports it, through the upload endpoint.
        post("/shuttle/uploadRobotInfo", JSONObject.of("taskNo", taskNo, "taskStatus", "TASK_STATUS_FINISH").toJSONString());

        // The refresh runs first so the database holds FINISHED before doHandleLock reports it to
        // the WMS and removes the Redis key.
        runScheduled(SyncBusinessTask.class, "doHandleTaskStatusRefresh");
        runScheduled(SyncBusinessTask.class, "doHandleLock");

        assertThat(jdbc.queryForObject("SELECT task_status FROM wms_record_task_business WHERE task_no = ?", String.class, taskNo)).isEqualTo("FINISHED");
        // EXECUTING comes from the dispatch earlier in this test, FINISHED from the lock job.
        assertThat(reports(taskNo)).containsExactly("EXECUTING", "FINISHED");
        assertThat(SpringUtils.getBean(RedisServices.class).isKey("WCS_TASK_KEY_MANAGER:" + taskNo)).isFalse();

        VoTaskRobotStatusLock lock = SpringUtils.getBean(RobotLockManager.class).getRobotOnTask("R2");
        // The bind time is moved 6 s back and written to Redis under the robot's key, so
        // doHandleTaskLock sees a lock old enough to free.
        lock.setBindTime(System.currentTimeMillis() - 6000);
        redisTemplate.opsForValue().set("WCS_Robot_KEY:R2", JSONObject.toJSONString(lock));
        runScheduled(SyncRobotInfoTask.class, "doHandleTaskLock");
        assertThat(SpringUtils.getBean(RobotLockManager.class).checkRobotOnTaskLock("R2")).isFalse();

        // An update time 121 s old lets doHandleFinish remove the task from the task manager.
        taskManager.getTaskInfo(taskNo).setUpdateTime(System.currentTimeMillis() - 121000);
        runScheduled(SyncBusinessTask.class, "doHandleFinish");
        assertThat(taskManager.getTaskInfo(taskNo)).isNull();
    }

    @Test
    void aStatusReportTheWmsRefusesIsSentAgain() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        post("/business/cancelTask", JSONObject.of("taskNo", taskNo).toJSONString());
        PEERS.failing.put("/wms/task/status", "busy");

        runScheduled(SyncBusinessTask.class, "doHandleLock");
        // While the WMS refuses the report, the task's Redis key stays in place, still holding
        // INITIALIZED, so the report can be sent again.
        assertThat(SpringUtils.getBean(RedisServices.class).getKey("WCS_TASK_KEY_MANAGER:" + taskNo)).contains("INITIALIZED");
        PEERS.failing.clear();
        runScheduled(SyncBusinessTask.class, "doHandleLock");

        assertThat(reports(taskNo)).containsExactly("CANCELLED", "CANCELLED"); // refused, then sent again
        assertThat(SpringUtils.getBean(RedisServices.class).isKey("WCS_TASK_KEY_MANAGER:" + taskNo)).isFalse();
    }

    @Test
    void idleRobotsGetTheirOwnOrders() {
        config.setRobot_auto_charging(true);
        PEERS.robots.get("R1").put("batteryLevel", 30);

        runScheduled(SyncBusinessTask.class, "doHandle");

        JSONObject order = PEERS.calls("/rcs/task/push").get(0);
        assertThat(PEERS.calls("/rcs/task/push")).hasSize(1);
        assertThat(order.getString("robotName") + ":" + order.getIntValue("taskType")).isEqualTo("R1:3");
        // The auto task kept for R1 carries the same task number as the pushed order, and its row
        // records auto_task_type 3.
        assertThat(autoTaskManager.getRobotAutoTaskInfo("R1").getTaskNo()).isEqualTo(order.getString("taskNo"));
        assertThat(jdbc.queryForObject("SELECT auto_task_type FROM wms_record_task_business WHERE task_no = ?", Integer.class,
                order.getString("taskNo"))).isEqualTo(3);
    }

    @Test
    void settingsAreReReadAndTheRcsRunModeIsChecked() {
        jdbc.update("UPDATE wms_config_basic SET basicValue = 'idle' WHERE basicKey = 'task_choose_rules'");
        jdbc.update("UPDATE wms_config_basic SET basicValue = '2' WHERE basicKey = 'charging_station_number'");
        jdbc.update("UPDATE wms_config_basic SET basicValue = 'true' WHERE basicKey = 'shuttle_run_mode_check'");
        jdbc.update("UPDATE wms_config_basic SET basicValue = 'wait' WHERE basicKey = 'run_mode'");
        // The RCS reports "normal" while the database now asks for "wait", so the mode check must
        // send one change.
        PEERS.runMode = "normal";

        runScheduled(SyncBasicConfigTask.class, "doHandle");
        runScheduled(SyncShuttleTask.class, "doHandleShuttleStatusInfo");

        assertThat(config.getTask_choose_rules()).isEqualTo("idle");
        assertThat(config.getCharging_station_number()).isEqualTo(2);
        // The new run mode applies to R1's homing point in the same run, without a separate homing
        // sync.
        assertThat(robotManager.getRobotInfo("R1").getHomingPosition()).isEqualTo("X1Y2Z1"); // its wait homing point at once
        assertThat(PEERS.calls("/rcs/mode/change")).extracting(c -> c.getString("runMode")).containsExactly("wait");
        // The monitor keeps the mode read from the RCS, not the mode that was requested.
        assertThat(SpringUtils.getBean(ShuttleMonitor.class).getCurrentShuttleMode()).isEqualTo("normal");
    }

    @Test
    void stationsRobotGroupsAndRobotInfoAreReReadFromTheDatabase() {
        jdbc.update("INSERT INTO wms_config_station (station_code, station_position, station_standby_position, station_group, station_enabled)"
                + " VALUES ('S9', 'X4Y5Z1', 'X4Y4Z1', 'A', 1)");
        // S3 stands at X8Y5Z1, which the assert on getStationGroup reads back.
        jdbc.update("UPDATE wms_config_station SET station_group = 'A' WHERE station_code = 'S3'");
        jdbc.update("UPDATE wms_config_robot_allot_mod SET group_a = 'R2', group_b = 'R1,R3' WHERE robot_allot_mode = 'balance'");
        jdbc.update("UPDATE wms_config_robot_allot_mod SET group_b = NULL WHERE robot_allot_mode = 'A'");
        jdbc.update("UPDATE wms_config_robot_info SET robot_maintenance = 1, normal_homing = 'X1Y9Z1' WHERE robot_no = 'R1'");

        // The three jobs each re-read a different table, so all three must run before the asserts.
        runScheduled(SyncStationTask.class, "doHandleStationInfo");
        runScheduled(SyncRobotAllotModTask.class, "doHandle");
        runScheduled(SyncRobotInfoTask.class, "doHandleRobotInfo");

        assertThat(SpringUtils.getBean(StationManager.class).getStationStandbyPosition("X4Y5Z1")).isEqualTo("X4Y4Z1");
        assertThat(SpringUtils.getBean(StationManager.class).getStationGroup("X8Y5Z1")).isEqualTo("A");
        assertThat(robotManager.getRobotInfo("R2").getRobotGroup()).isEqualTo("A");
        assertThat(robotManager.getRobotInfo("R3").getRobotGroup()).isEqualTo("B");
        assertThat(robotManager.getRobotInfo("R1").isMaintenance()).isTrue();
        assertThat(robotManager.getRobotInfo("R1").getHomingPosition()).isEqualTo("X1Y9Z1");
    }
}
