/*
 * Builds a status snapshot of every robot for monitoring clients, returned as a JSON array under
 * the "result" key of an AjaxResult. For each robot number from RobotManager it first fills
 * placeholder defaults. It then overwrites them from the robot's RobotInfo when one exists.
 * Finally, if RobotLockManager reports the robot locked to a task, it looks that task up through
 * DatabaseManagerByBusinessTask to add the stored status and number. All beans are fetched from
 * SpringUtils on each call, so the class keeps no state of its own.
 */
package com.brameto.moiiom.wcs.handler.monitor;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.DateUtils;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBusinessTask;
import com.brameto.moiiom.wcs.handler.manager.RobotLockManager;
import com.brameto.moiiom.wcs.handler.manager.RobotManager;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;
import com.brameto.moiiom.wcs.handler.manager.data.robotLock.VoTaskRobotStatusLock;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RobotInfoMonitor {
    private static final Logger log = LoggerFactory.getLogger(RobotInfoMonitor.class);

    /**
     * Any exception from a manager or the database ends the whole call with an error result, so
     * one failing robot discards the entries for every robot; only the exception message is
     * logged, not the stack trace.
     */
    public AjaxResult getALLRobotStatus() {
        AjaxResult ajaxResult = AjaxResult.success();
        try {
            JSONArray jsonArray = new JSONArray();

            final List<String> robotList = SpringUtils.getBean(RobotManager.class).getAllRobotNo();
            for (final String robotNo : robotList) {
                // The defaults let a robot with no RobotInfo still appear with every base key:
                // "none" task numbers, -1 device and tray status, and the string "true" for
                // isMaintenance. The route keys and robotTaskStatus are added only when info or a
                // lock is found.
                JSONObject itemRobot = new JSONObject();
                itemRobot.put("robotNo", robotNo);
                itemRobot.put("taskNo", "none");
                itemRobot.put("bingTaskNo", "none");
                itemRobot.put("rgvDevStatus", -1);
                itemRobot.put("batteryLevel", 0);
                itemRobot.put("currStatus", "");
                itemRobot.put("idleTime", "");
                itemRobot.put("stateTime", "");
                itemRobot.put("currNode", "");
                itemRobot.put("hasPacket", false);
                itemRobot.put("direction", 0);
                itemRobot.put("reserveStatus", 1);
                itemRobot.put("isMaintenance", "true");
                itemRobot.put("robotGroup", "");
                itemRobot.put("trayStatus", -1);
                itemRobot.put("hasPallet", 5);

                final RobotInfo info = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotNo);
                if (info != null) {
                    itemRobot.put("rgvDevStatus", info.getRgvDevStatus());
                    itemRobot.put("batteryLevel", info.getBatteryLevel());
                    itemRobot.put("currStatus", info.getRobotStatus());
                    itemRobot.put("idleTime", info.getIdleTime());
                    // getStateTime is treated as epoch milliseconds and formatted by
                    // DateUtils.dateTime.
                    itemRobot.put("stateTime", DateUtils.dateTime(new Date(info.getStateTime())));
                    itemRobot.put("currNode", info.getRobotPosition());
                    itemRobot.put("taskNo", info.getRobotTaskNo());
                    boolean hasPacket = info.isHasPacket();
                    itemRobot.put("hasPacket", hasPacket);
                    itemRobot.put("direction", info.getDirection());
                    itemRobot.put("reserveStatus", info.getReserveStatus());
                    // Concatenation keeps isMaintenance a string ("true" or "false") in both
                    // branches, matching the type of the default.
                    itemRobot.put("isMaintenance", ""+info.isMaintenance());
                    itemRobot.put("currRoutes", info.getCurrRoutes());
                    itemRobot.put("retainNodes", info.getRetainNodes());
                    itemRobot.put("passedNodes", info.getPassedNodes());
                    itemRobot.put("robotGroup", info.getRobotGroup());
                    itemRobot.put("trayStatus", info.getTrayStatus());
                    itemRobot.put("hasPallet", info.getHasPallet());
                    // Set to empty here so a robot with live info but no task lock reports empty
                    // strings instead of the "none" default; the lock lookup below overwrites them
                    // when a lock exists.
                    itemRobot.put("robotTaskStatus" , "");
                    itemRobot.put("bingTaskNo" , "");
                }

                VoTaskRobotStatusLock robotOnTask = SpringUtils.getBean(RobotLockManager.class).getRobotOnTask(robotNo);
                if (robotOnTask != null) {
                    final String taskNo = robotOnTask.getTaskNo();
                    // Only the first returned row is used; an empty result leaves robotTaskStatus
                    // and bingTaskNo as they were set above.
                    List<BusinessTaskEntity> entities = SpringUtils.getBean(DatabaseManagerByBusinessTask.class).queryTaskInfo(taskNo);
                    if (!entities.isEmpty()) {
                        BusinessTaskEntity binding = entities.get(0);
                        if (binding != null) {
                            String taskStatus = binding.getTaskStatus();
                            itemRobot.put("robotTaskStatus" , taskStatus);
                            String bingTaskNo = binding.getTaskNo();
                            itemRobot.put("bingTaskNo" , bingTaskNo);
                        }
                    }
                }

                jsonArray.add(itemRobot);
            }

            ajaxResult.put("result", jsonArray);
            return ajaxResult;
        } catch (Exception e) {
            log.error("[getALLRobotStatus] catch onException {}", e.getMessage());
            return AjaxResult.error("查询异常");
        }
    }
}
