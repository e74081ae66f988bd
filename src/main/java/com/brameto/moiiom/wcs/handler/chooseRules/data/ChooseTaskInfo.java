/*
 * Lombok @Data holder pairing a robot name with a long distance, a task number and an integer task
 * priority.
 */
package com.brameto.moiiom.wcs.handler.chooseRules.data;

import lombok.Data;

@Data
public class ChooseTaskInfo {

    /**
     * 机器人号
     */
    private String robotName;

    /**
     * 机器人距离
     */
    private long distance;

    /**
     * 任务号
     */
    private String taskNo;

    /**
     * 任务优先级
     */
    private int taskPriority;
}
