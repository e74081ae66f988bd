/*
 * Keeps the shuttle's run mode in line with the configured run mode. At startup, and on each later
 * call to checkShuttleStatus, it asks the shuttle for its mode, sends a change request if the
 * configured mode differs (ignoring case), and caches the mode the shuttle reported.
 */
package com.brameto.moiiom.wcs.handler.monitor;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.handler.web.RequestToShuttle;
import com.brameto.moiiom.wcs.handler.web.data.ShuttleModeChangeRq;
import com.brameto.moiiom.wcs.handler.web.data.ShuttleModeGetRq;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ShuttleMonitor {
    private static final Logger log = LoggerFactory.getLogger(ShuttleMonitor.class);
    /**
     * Holds the mode the shuttle last reported, not the requested one; it stays empty until a
     * check succeeds.
     */
    private String shuttleMode;

    public String getCurrentShuttleMode() {
        return this.shuttleMode;
    }

    @PostConstruct
    private void init(){
        shuttleMode = "";
        checkShuttleStatus();
    }

    public void checkShuttleStatus(){
        try {
            boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isShuttle_run_mode_check();
            // When mode checking is turned off in config, this returns early and leaves the cached
            // mode untouched.
            if (!currentStatus){
                return;
            }

            ShuttleModeGetRq shuttleModeGetRq = new ShuttleModeGetRq();
            // The call fills shuttleModeGetRq with the shuttle's reply; a false result leaves the
            // cache unchanged.
            boolean getRet = SpringUtils.getBean(RequestToShuttle.class).getModByShuttle(shuttleModeGetRq);
            if (!getRet){
                return;
            }

            String shuttleRunMode = shuttleModeGetRq.getRunMode();

            String runMode = SpringUtils.getBean(BasicConfigManger.class).getRun_mode();

            if (!runMode.equalsIgnoreCase(shuttleRunMode)){
                log.info("[SendManager] Notification Shuttle Mode Change : {}" , runMode);
                // 通知修改模式
                ShuttleModeChangeRq shuttleModeChangeRq = new ShuttleModeChangeRq();
                shuttleModeChangeRq.setRunMode(runMode);
                SpringUtils.getBean(RequestToShuttle.class).commitModChangeShuttle(shuttleModeChangeRq);
            }

            // This caches the mode from before any change request, so it can differ from runMode
            // until the next successful check.
            this.shuttleMode = shuttleRunMode;

        } catch (Exception e) {
            // Any exception, such as a null configured mode at equalsIgnoreCase, is only logged,
            // and the cache keeps its previous value.
            log.error("[checkShuttleStatus] Catch on exception:{}" , e.getMessage());
        }
    }
}
