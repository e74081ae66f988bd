/*
 * Polls RobotAutoTaskManager for finished tasks on a Spring schedule. It starts 20 seconds after
 * startup, and after each run ends it waits 100 ms before the next run begins.
 */
package com.brameto.moiiom.wcs.handler.task;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.handler.manager.RobotAutoTaskManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class SyncAutoTask {

    private static final Logger log = LoggerFactory.getLogger(SyncAutoTask.class);

    @Scheduled(initialDelay=20*1000, fixedDelay=100)
    private void doHandleFinish() {

        // Any exception is logged with its message only and is not rethrown, so polling carries on
        // after the next delay.
        try {
            SpringUtils.getBean(RobotAutoTaskManager.class).checkFinishTask();
        } catch (Exception e) {
            log.error("[SyncBusinessTask.doHandleFinish] Catch an exception {}", e.getMessage());
        }

    }


}
