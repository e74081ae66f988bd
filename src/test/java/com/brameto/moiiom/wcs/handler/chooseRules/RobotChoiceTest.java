package com.brameto.moiiom.wcs.handler.chooseRules;

import static org.assertj.core.api.Assertions.assertThat;

import com.brameto.moiiom.SimbaTestBase;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.RobotLockManager;
import com.brameto.moiiom.wcs.handler.manager.data.robotLock.VoTaskRobotStatusLock;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/**
 * The robot choice under the rules all / mixed / idle: route lengths come from the RCS.
 */
class RobotChoiceTest extends SimbaTestBase {

    /**
     * Only get orders (taskType 1) are kept, as robot names in the order they were pushed, so
     * standby or charging orders never show up here.
     */
    private List<String> getOrders() {
        return PEERS.calls("/rcs/task/push").stream().filter(o -> o.getIntValue("taskType") == 1)
                .map(o -> o.getString("robotName")).collect(Collectors.toList());
    }

    @ParameterizedTest
    @ValueSource(strings = {"all", "mixed", "idle"})
    void theRobotNearestByTheRcsRouteLengthWins(String rule) throws Exception {
        config.setTask_choose_rules(rule);
        PEERS.dist.put("R1", 5L);   // the farthest by coordinates, the nearest for the RCS
        PEERS.dist.put("R2", -1L);  // no route: left out, not taken as the nearest
        PEERS.dist.put("R3", 40L);
        PEERS.robots.get("R3").remove("currStatus");   // a robot that reports no status is left out, not all robots
        renewRobots();
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);

        taskManager.handleWcsTask();

        // Exactly one get order is sent, and it goes to R1, the robot with the shortest RCS route.
        assertThat(getOrders()).containsExactly("R1");
        assertThat(taskManager.getTaskInfo(taskNo).getRobotName()).isEqualTo("R1");
    }

    @Test
    void robotsInMaintenanceLockedOrLowOnBatteryAreLeftOut() throws Exception {
        PEERS.dist.put("R1", 5L);
        PEERS.dist.put("R2", 10L);
        PEERS.dist.put("R3", 20L);
        // Each robot is ruled out for a different reason: R1 is in maintenance, R2 is locked by
        // another task, and R3's battery is at 20.
        robotManager.getRobotInfo("R1").setMaintenance(true);
        VoTaskRobotStatusLock lock = new VoTaskRobotStatusLock();
        lock.setRobotName("R2");
        lock.setTaskNo("other");
        SpringUtils.getBean(RobotLockManager.class).addRobotOnTaskLock("R2", lock);
        PEERS.robots.get("R3").put("batteryLevel", 20);
        renewRobots();
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);

        taskManager.handleWcsTask();
        // With no robot eligible, no order is sent and the task stays INITIALIZED, so the next
        // pass tries it again.
        assertThat(getOrders()).isEmpty();
        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.INITIALIZED);

        // Freeing R2 leaves it as the only candidate, because R1 and R3 are still ruled out.
        SpringUtils.getBean(RobotLockManager.class).removeRobotNo("R2", "test");
        PEERS.dist.put("R2", -1L);   // the one robot left, but the RCS finds no route for it
        taskManager.handleWcsTask();
        assertThat(getOrders()).isEmpty();

        // Once the RCS reports a route, the same waiting task goes out on the next pass.
        PEERS.dist.put("R2", 10L);
        taskManager.handleWcsTask();
        assertThat(getOrders()).containsExactly("R2");
    }

    /** the robot takes a standby order to where it stands and reports it as its task */
    private void standbyOnTheSpot(String robotNo) throws Exception {
        post("/business/robotAction", "{\"robotNo\":\"" + robotNo + "\",\"actionType\":201}");
        // The simulated robot reports the number of its standby auto task, so its own state
        // matches the order the WCS sent it.
        PEERS.robots.get(robotNo).put("taskNo", autoTaskManager.getRobotAutoTaskInfo(robotNo).getTaskNo());
        renewRobots();
    }

    @ParameterizedTest
    @ValueSource(strings = {"all", "mixed"})
    void aBusyRobotNearestToATaskHoldsOnlyThatTaskTheOthersGoOn(String rule) throws Exception {
        config.setTask_choose_rules(rule);
        standbyOnTheSpot("R1");
        String nearR1 = takenTask("X2Y3Z1", "X5Y5Z1", 1);
        String nearR2 = takenTask("X8Y6Z1", "X5Y5Z1", 1);

        taskManager.handleWcsTask();

        // R1 is still on its standby order, so the task nearest to it waits for it, while the
        // other task still goes to R2.
        assertThat(getOrders()).containsExactly("R2");
        assertThat(taskManager.getTaskInfo(nearR2).getRobotName()).isEqualTo("R2");
        assertThat(taskManager.getTaskInfo(nearR1).getTaskState()).isEqualTo(TaskState.INITIALIZED);
    }

    @ParameterizedTest
    @ValueSource(strings = {"all", "mixed"})
    void aBusyRobotThatCannotReachTheTaskAfterItsOwnIsLeftOut(String rule) throws Exception {
        config.setTask_choose_rules(rule);
        standbyOnTheSpot("R1");
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        PEERS.dist.put("AutoTaskRobot-R1", -1L);    // R1's leg from its standby point to the task, as "all" names it
        PEERS.dist.put("R1:" + taskNo, -1L);         // and as "mixed" names it

        taskManager.handleWcsTask();

        // R1 cannot reach the task after its standby leg, so it is dropped and the task goes to R2
        // instead of waiting.
        assertThat(getOrders()).containsExactly("R2");
        assertThat(taskManager.getTaskInfo(taskNo).getRobotName()).isEqualTo("R2");
    }

    @Test
    void aStationTaskGoesToARobotOfTheStationsGroup() throws Exception {
        PEERS.dist.put("R1", 5L);   // group A
        PEERS.dist.put("R2", 50L);  // group B
        PEERS.dist.put("R3", 6L);   // group A
        String taskNo = takenTask("X8Y5Z1", "X5Y5Z1", 2); // from station S3, group B

        taskManager.handleWcsTask();

        // The group comes from the source station, not from distance, so R1 and R3 lose despite
        // their shorter routes.
        assertThat(taskManager.getTaskInfo(taskNo).getTaskGroup()).isEqualTo("B");
        assertThat(getOrders()).containsExactly("R2");
    }

    @Test
    void aGetOrderTheRcsRefusesLeavesTheTaskWaitingAndTheRobotFree() throws Exception {
        PEERS.failing.put("/rcs/task/push", "robot offline");
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);

        taskManager.handleWcsTask();

        // A refused get order must not leave R2 locked, and the task stays INITIALIZED for a
        // retry.
        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.INITIALIZED);
        assertThat(SpringUtils.getBean(RobotLockManager.class).checkRobotOnTaskLock("R2")).isFalse();
    }
}
