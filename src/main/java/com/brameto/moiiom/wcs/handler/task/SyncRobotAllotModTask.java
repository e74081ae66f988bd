/*
 * Calls RobotAllotModManager.renewConfig on a Spring schedule, first one second after startup and
 * then 10 seconds after each run finishes.
 */
package com.brameto.moiiom.wcs.handler.task;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.handler.manager.RobotAllotModManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class SyncRobotAllotModTask {

    private static final Logger log = LoggerFactory.getLogger(SyncRobotAllotModTask.class);

    @Scheduled(initialDelay=1000, fixedDelay=10000)
    private void doHandle() {

        // An exception is caught and only its message is logged, so a failed renewal waits for the
        // next 10-second run rather than stopping the schedule.
        try {
            SpringUtils.getBean(RobotAllotModManager.class).renewConfig();
        } catch (Exception e) {
            log.error("[SyncRobotAllotModTask.doHandleRobotInfo] Catch an exception {}", e.getMessage());
        }

    }


}
