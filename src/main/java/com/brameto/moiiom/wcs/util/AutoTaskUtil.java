package com.brameto.moiiom.wcs.util;

import org.springframework.stereotype.Component;

@Component
public class AutoTaskUtil {

    /***
     * 创建一个默认任务号： 标签 + taskType + robotName + robotPosition + UUID
     * @param robotName: 机器人名
     * @param taskType ： 任务类型
     * @param robotPosition ： 机器人位置
     */
    public String createAutoTaskNo(String robotName, String taskType, String robotPosition) {
        if (robotName == null || robotName.isEmpty()) {
            robotName = "none";
        }

        if (taskType == null || taskType.isEmpty()) {
            taskType = "none";
        }

        if (robotPosition == null || robotPosition.isEmpty()) {
            robotPosition = "none";
        }

        return "AUTO-" + taskType + "-" + robotName + "-" + robotPosition + "-" + UUIDUtils.createTimeUUID();
    }
}
