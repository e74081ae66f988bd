/*
 * Drives the main recurring work cycle through Spring scheduling: five methods each look up a
 * manager bean on every run and call one or more of its methods, with start delays staggered from
 * 2 to 30 seconds after startup. Each method waits its fixed delay after its own previous run
 * ends, so a slow run pushes back only its own next run. Robot information is renewed by two
 * methods, and the one starting at 2 seconds refreshes it before the main cycle begins at 15
 * seconds.
 */
package com.brameto.moiiom.wcs.handler.task;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.handler.manager.AutomaticTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotManager;
import com.brameto.moiiom.wcs.handler.manager.TaskStatusRefreshManager;
import com.brameto.moiiom.wcs.handler.manager.TasksStatusManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class SyncBusinessTask {

    private static final Logger log = LoggerFactory.getLogger(SyncBusinessTask.class);

    @Scheduled(initialDelay=15*1000, fixedDelay=200)
    private void doHandle() {

        // The three calls run in this order inside one try, so an exception from renewing robot
        // info or from handling WCS tasks skips the later steps until the next run, 200 ms after
        // this one ends.
        try {
            SpringUtils.getBean(RobotManager.class).renewRobotInfo();
            SpringUtils.getBean(AutomaticTaskManager.class).handleWcsTask();
            SpringUtils.getBean(RobotManager.class).checkRobotStatusHandle();
        } catch (Exception e) {
            log.error("[SyncBusinessTask.doHandle] Catch an exception {}", e.getMessage());
        }

    }

    @Scheduled(initialDelay=2*1000, fixedDelay=200)
    private void doHandleShuttleRobotStatus() {

        try {
            SpringUtils.getBean(RobotManager.class).renewRobotInfo();
        } catch (Exception e) {
            log.error("[SyncBusinessTask.doHandleShuttleRobotStatus] Catch an exception {}", e.getMessage());
        }

    }

    @Scheduled(initialDelay=30*1000, fixedDelay=2*1000)
    private void doHandleTaskStatusRefresh() {

        try {
            SpringUtils.getBean(TaskStatusRefreshManager.class).renewToDb();
        } catch (Exception e) {
            log.error("[SyncBusinessTask.doHandleTaskStatusRefresh] Catch an exception {}", e.getMessage());
        }

    }

    @Scheduled(initialDelay=30*1000, fixedDelay=1000)
    private void doHandleFinish() {

        try {
            SpringUtils.getBean(AutomaticTaskManager.class).checkFinishTask();
        } catch (Exception e) {
            log.error("[SyncBusinessTask.doHandleFinish] Catch an exception {}", e.getMessage());
        }

    }

    @Scheduled(initialDelay=5*1000, fixedDelay=3*1000)
    private void doHandleLock() {

        try {
            SpringUtils.getBean(TasksStatusManager.class).checkStatusOnTask();
        } catch (Exception e) {
            log.error("[SyncBusinessTask.doHandleLock] Catch an exception {}", e.getMessage());
        }

    }

}
