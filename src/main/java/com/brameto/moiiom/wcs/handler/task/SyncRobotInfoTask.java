/*
 * Runs two independent robot checks on Spring schedules. The task-lock check through
 * RobotLockManager runs every 100 ms after a 5-second start. Homing position sync through
 * RobotHomingPositionManager runs every 10 seconds after a half-second start. Each delay counts
 * from the end of the previous run of the same method.
 */
package com.brameto.moiiom.wcs.handler.task;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.handler.manager.RobotHomingPositionManager;
import com.brameto.moiiom.wcs.handler.manager.RobotLockManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class SyncRobotInfoTask {

    private static final Logger log = LoggerFactory.getLogger(SyncRobotInfoTask.class);

    @Scheduled(initialDelay=5*1000, fixedDelay=100)
    private void doHandleTaskLock() {
        // Failures are logged by message only, and the check runs again after the next delay.
        try {
            SpringUtils.getBean(RobotLockManager.class).checkRobotOnTaskLock();
        } catch (Exception e) {
            log.error("[SyncRobotInfoTask.doHandleTaskLock] Catch an exception {}", e.getMessage());
        }
    }

    @Scheduled(initialDelay=500, fixedDelay=10000)
    private void doHandleRobotInfo() {

        try {
            SpringUtils.getBean(RobotHomingPositionManager.class).syncHomingPosition();
        } catch (Exception e) {
            log.error("[SyncRobotInfoTask.doHandleRobotInfo] Catch an exception {}", e.getMessage());
        }

    }


}
