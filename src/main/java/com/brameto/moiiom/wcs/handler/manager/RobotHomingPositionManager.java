/*
 * Copies per-robot settings from the robot config table onto the live RobotInfo objects held by
 * RobotManager. A call to syncHomingPosition runs one pass in which each config row is matched to
 * its robot by number and its maintenance flag is copied over. A homing position is then picked
 * from the row by the global run mode and, for the wait and out modes, by the robot allot mode.
 * Values are written and logged only when they differ from what the RobotInfo already holds.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.entity.ConfigRobotInfoEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByRobotInfoConfig;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RobotHomingPositionManager {

    private static final Logger log = LoggerFactory.getLogger(RobotHomingPositionManager.class);

    /**
     * Public entry point; each call reloads the whole config table and performs one full sync
     * pass.
     */
    public void syncHomingPosition() {
        renewRobotStandbyPositionInfo();
    }

    /**
     * 更新车辆待机信息
     */
    private void renewRobotStandbyPositionInfo(){
        // One try covers the whole loop, so an exception on any row ends the pass for the rows
        // after it; rows already handled keep their updates.
        try {
            DatabaseManagerByRobotInfoConfig databaseManagerByRobotInfo = SpringUtils.getBean(DatabaseManagerByRobotInfoConfig.class);
            // A null filter is passed, so every robot config row is fetched.
            List<ConfigRobotInfoEntity> list =  databaseManagerByRobotInfo.queryConfigRobotInfo(null);
            for (ConfigRobotInfoEntity entity:list) {
                String robotNo =  entity.getRobotNo();

                // Both modes are read again for each row, so a mode change in BasicConfigManger
                // can take effect partway through a pass. All comparisons ignore case, so "WAIT"
                // matches wait.
                String runMode = SpringUtils.getBean(BasicConfigManger.class).getRun_mode();
                boolean runModeNormal = runMode.equalsIgnoreCase("normal");
                boolean runModeWait = runMode.equalsIgnoreCase("wait");
                boolean runModeOut = runMode.equalsIgnoreCase("out");

                // Allot mode only matters under the wait and out run modes; the normal mode
                // ignores it.
                String robotAllotMode = SpringUtils.getBean(BasicConfigManger.class).getRobot_allot_mode();
                boolean robotAllotModeByBalance = robotAllotMode.equalsIgnoreCase("balance");
                boolean robotAllotModeByA = robotAllotMode.equalsIgnoreCase("A");
                boolean robotAllotModeByB = robotAllotMode.equalsIgnoreCase("B");
                boolean robotAllotModeByAPartial = robotAllotMode.equalsIgnoreCase("A_PARTIAL");
                boolean robotAllotModeByBPartial = robotAllotMode.equalsIgnoreCase("B_PARTIAL");

                // Rows whose robot number is unknown to RobotManager are skipped, with nothing
                // changed and nothing logged.
                RobotInfo info =  SpringUtils.getBean(RobotManager.class).getRobotInfo(robotNo);
                if(info == null) continue;

                String robotName  = info.getRobotName();

                int robotMaintenanceValue = entity.getRobotMaintenance();
                // Only the value 1 means maintenance; 0 or any other number clears the flag.
                boolean maintenanceValue = (robotMaintenanceValue == 1);

                boolean infoMaintenance = info.isMaintenance();

                if (infoMaintenance != maintenanceValue) {
                    // 更新为新的配置
                    info.setMaintenance(maintenanceValue);
                    log.info("[RobotInfoMonitor] robot Maintenance change! [robotName:{}],[maintenanceSwitch:{}]",
                            robotName , maintenanceValue);
                }

                // At most one of the three run-mode branches matches. A run mode outside normal,
                // wait and out leaves the homing position unchanged.
                if (runModeNormal) {
                    String normalHoming = entity.getNormalHoming();
                    this.setHomingPosition(info,normalHoming);
                }

                // Each allot mode picks its own column: for example, run mode "wait" with allot
                // mode "a" uses getWaitHomingA. An unrecognised allot mode sets nothing.
                if (runModeWait) {
                    if (robotAllotModeByBalance) {
                        String waitHoming = entity.getWaitHoming();
                        this.setHomingPosition(info,waitHoming);
                    }

                    if (robotAllotModeByA) {
                        String waitHoming = entity.getWaitHomingA();
                        this.setHomingPosition(info,waitHoming);
                    }

                    if (robotAllotModeByB) {
                        String waitHoming = entity.getWaitHomingB();
                        this.setHomingPosition(info,waitHoming);
                    }

                    if (robotAllotModeByAPartial) {
                        String waitHoming = entity.getWaitHomingAPartial();
                        this.setHomingPosition(info,waitHoming);
                    }

                    if (robotAllotModeByBPartial) {
                        String waitHoming = entity.getWaitHomingBPartial();
                        this.setHomingPosition(info,waitHoming);
                    }
                }

                // Mirrors the wait branch but reads the out-homing columns.
                if (runModeOut) {
                    if (robotAllotModeByBalance) {
                        String outHoming = entity.getOutHoming();
                        this.setHomingPosition(info,outHoming);
                    }

                    if (robotAllotModeByA) {
                        String outHoming = entity.getOutHomingA();
                        this.setHomingPosition(info,outHoming);
                    }

                    if (robotAllotModeByB) {
                        String outHoming = entity.getOutHomingB();
                        this.setHomingPosition(info,outHoming);
                    }

                    if (robotAllotModeByAPartial) {
                        String outHoming = entity.getOutHomingAPartial();
                        this.setHomingPosition(info,outHoming);
                    }

                    if (robotAllotModeByBPartial) {
                        String outHoming = entity.getOutHomingBPartial();
                        this.setHomingPosition(info,outHoming);
                    }
                }
            }

        } catch (Exception e){
            // Only the exception message is logged, not the stack trace.
            log.error("[renewRobotInfo] Catch On Exception:{}",e.getMessage());
        }
    }

    /**
     * Writes newPosition into the RobotInfo only when it is a real change.
     */
    private void setHomingPosition(RobotInfo info,String newPosition){
        // An empty or missing config cell keeps the current homing position instead of clearing
        // it.
        if (newPosition==null || newPosition.isEmpty()) return;

        String robotName = info.getRobotName();
        String homingPosition = info.getHomingPosition();

        // The comparison ignores case, so a current "P01" and a configured "p01" count as equal
        // and nothing is written. A null current position always counts as a change.
        if(!newPosition.equalsIgnoreCase(homingPosition)){
            log.info("[RobotInfoMonitor] robot homingPosition change! [robotName:{}],[oldPosition:{}],[newPosition:{}]",
                    robotName,homingPosition,newPosition);
            info.setHomingPosition(newPosition);
        }
    }
}
