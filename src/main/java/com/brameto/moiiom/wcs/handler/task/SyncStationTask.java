/*
 * Calls StationManager.renewConfig on a Spring schedule, first one second after startup and then
 * 10 seconds after each call returns or fails.
 */
package com.brameto.moiiom.wcs.handler.task;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.handler.manager.StationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class SyncStationTask {

    private static final Logger log = LoggerFactory.getLogger(SyncStationTask.class);

    @Scheduled(initialDelay=1000, fixedDelay=10000)
    private void doHandleStationInfo() {

        // Exceptions are logged by message only and swallowed, so the next renewal still runs on
        // schedule.
        try {
            SpringUtils.getBean(StationManager.class).renewConfig();
        } catch (Exception e) {
            log.error("[SyncRobotInfoTask.doHandleRobotInfo] Catch an exception {}", e.getMessage());
        }

    }




}
