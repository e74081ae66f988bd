/*
 * Asks ShuttleMonitor to check shuttle status once a second, starting one second after startup,
 * with each wait counted from the end of the previous check.
 */
package com.brameto.moiiom.wcs.handler.task;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.handler.monitor.ShuttleMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class SyncShuttleTask {

    private static final Logger log = LoggerFactory.getLogger(SyncShuttleTask.class);

    //梭车状态信息
    @Scheduled(initialDelay=1*1000, fixedDelay=1*1000)
    private void doHandleShuttleStatusInfo() {

        // A thrown exception is reduced to a logged message, so one failed check does not end the
        // polling.
        try {
            SpringUtils.getBean(ShuttleMonitor.class).checkShuttleStatus();
        } catch (Exception e) {
            log.error("[SyncShuttleTask.doHandleRobotInfo] Catch an exception {}", e.getMessage());
        }

    }

}
