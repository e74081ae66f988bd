/*
 * Checks which orders the robot manager sends idle robots as switches and robot states change.
 * Each test edits the robot data in PEERS, calls renewRobots so the manager sees the change, sets
 * config switches, then reads orders(). The expected lists are compared exactly, so one extra or
 * missing order fails a test. Recorded pushes are kept between checks, so where earlier orders
 * were sent the test clears PEERS.calls and releases the robots' locks before checking again.
 */
package com.brameto.moiiom.wcs.handler.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.brameto.moiiom.SimbaTestBase;
import com.brameto.moiiom.common.utils.spring.SpringUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The orders RobotManager gives idle robots: charging, discharging, standby and homing.
 */
class RobotChoresTest extends SimbaTestBase {

    /**
     * Runs one round of status checks, then turns every push recorded for /rcs/task/push into
     * "robot:taskType:node", including pushes from earlier rounds.
     */
    private List<String> orders() {
        robotManager.checkRobotStatusHandle();
        return PEERS.calls("/rcs/task/push").stream()
                .map(o -> o.getString("robotName") + ":" + o.getIntValue("taskType") + ":" + o.getString("actionNodeName"))
                .collect(Collectors.toList());
    }

    @Test
    void lowBatteryChargesOnlyWhenSwitchedOnIdleLongEnoughAndEmpty() {
        PEERS.robots.get("R1").put("batteryLevel", 40);
        PEERS.robots.get("R2").put("batteryLevel", 30);
        // R2 is as low as R3 but has only the idle time that idleSince(3000) gives, which the test
        // expects to be too short.
        PEERS.robots.get("R2").put("idleTime", idleSince(3000));
        PEERS.robots.get("R3").put("batteryLevel", 30);
        // R3 holds a load, so it must not be sent off even at 30%.
        PEERS.robots.get("R3").put("hasPacket", true);
        renewRobots();
        // With auto charging not yet switched on, no robot gets an order.
        assertThat(orders()).isEmpty();

        config.setRobot_auto_charging(true);
        // Only R1 passes every condition and gets one type 3 order to X2Y2Z1.
        assertThat(orders()).containsExactly("R1:3:X2Y2Z1");
    }

    @Test
    void highBatteryOnTheChargerDischarges() {
        config.setRobot_auto_charging(true);
        PEERS.robots.get("R2").put("batteryLevel", 95);
        // This status, together with 95% battery, is the state the test name calls "on the
        // charger".
        PEERS.robots.get("R2").put("rgvDevStatus", 5);
        renewRobots();

        assertThat(orders()).containsExactly("R2:4:X8Y8Z1");
    }

    @Test
    void standbyMovesARobotAtAStationToItsStandbyPointOrHomeWhenTaken() {
        config.setRobot_auto_standby(true);
        PEERS.robots.get("R1").put("currNode", "X1Y5Z1");   // station S1, standby X2Y5Z1
        PEERS.robots.get("R2").put("currNode", "X9Y3Z1");   // a lane where robots must not stop
        renewRobots();
        // Both robots are ordered in the same round, and the test does not fix which order comes
        // first.
        assertThat(orders()).containsExactlyInAnyOrder("R1:200:X2Y5Z1", "R2:200:X8Y1Z1");

        setUpStandbyTaken();
        // R2 now stands on R1's standby point X2Y5Z1, so R1 gets X1Y1Z1 instead.
        assertThat(orders()).containsExactly("R1:200:X1Y1Z1");
    }

    /**
     * Releases both robots' task and auto-task locks, so the earlier standby orders no longer hold
     * them.
     */
    private void setUpStandbyTaken() {
        PEERS.calls.clear();
        SpringUtils.getBean(RobotLockManager.class).removeRobotNo("R1", "test");
        SpringUtils.getBean(RobotLockManager.class).removeRobotNo("R2", "test");
        autoTaskManager.removeRobotAutoTaskLock("R1");
        autoTaskManager.removeRobotAutoTaskLock("R2");
        PEERS.robots.get("R2").put("currNode", "X2Y5Z1");
        PEERS.robots.get("R2").put("hasPacket", true);
        renewRobots();
    }

    @Test
    void waitAndOutModesSendRobotsToTheirModesHomingPoint() {
        config.setRun_mode("wait");
        // The homing points are synced after the mode change and before the check, so the orders
        // use the new mode's points.
        SpringUtils.getBean(RobotHomingPositionManager.class).syncHomingPosition();
        assertThat(orders()).containsExactlyInAnyOrder("R1:200:X1Y2Z1", "R2:200:X8Y2Z1", "R3:200:X1Y2Z2");

        PEERS.calls.clear();
        // Only R1 is released; R2 and R3 stay as the wait round left them, so the check can only
        // concern R1.
        SpringUtils.getBean(RobotLockManager.class).removeRobotNo("R1", "test");
        PEERS.robots.get("R1").put("currNode", "X2Y3Z1");
        renewRobots();
        config.setRun_mode("out");
        config.setRobot_allot_mode("B");
        SpringUtils.getBean(RobotHomingPositionManager.class).syncHomingPosition();
        assertThat(orders()).isEmpty(); // R1 stands on its out/B homing point already
    }
}
