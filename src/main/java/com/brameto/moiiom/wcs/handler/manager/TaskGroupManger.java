/*
 * Assigns a task to a station group based on its type. A type WMS_TASK_TYPE_2 task takes the group
 * of its start node, and a type WMS_TASK_TYPE_3 task takes the group of its destination node,
 * using the StationManager bean. Any other type, or a node with no group, leaves the task's group
 * as it was.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.common.AutomaticDefines;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskGroupManger {
    private static final Logger log = LoggerFactory.getLogger(TaskGroupManger.class);

    /**
     * Changes the passed TaskInfo in place and returns nothing. Exceptions such as a failed bean
     * lookup are logged with their message only and are not rethrown.
     */
    public void setTaskGroup(TaskInfo taskInfo) {
        try {
            if (taskInfo == null) {
                return;
            }

            int taskType = taskInfo.getTaskType();

            // The two type checks are separate ifs, not else-if, so each is tested against the
            // same taskType.
            if (taskType == AutomaticDefines.WMS_TASK_TYPE_2) {
                String startNode = taskInfo.getStartNode();
                StationManager bean = SpringUtils.getBean(StationManager.class);
                String stationGroup = bean.getStationGroup(startNode);
                // A null group is not written, so a group the task already holds is never cleared
                // here.
                if (stationGroup != null) {
                    taskInfo.setTaskGroup(stationGroup);
                }
            }

            if (taskType == AutomaticDefines.WMS_TASK_TYPE_3) {
                String destNode = taskInfo.getDestNode();
                StationManager bean = SpringUtils.getBean(StationManager.class);
                String stationGroup = bean.getStationGroup(destNode);
                if (stationGroup != null) {
                    taskInfo.setTaskGroup(stationGroup);
                }
            }

        } catch (Exception onException) {
            log.error("[setTaskGroup] catch onException {}", onException.getMessage());
        }
    }
}
