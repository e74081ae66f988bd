/*
 * Plain data holder for one robot weighed by the selection rules, with its route, task and
 * priority, plus a remark naming the rule that picked it.
 */
package com.brameto.moiiom.wcs.handler.chooseRules.data;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field, remark included.
 */
@Data
public class ChooseRobotInfo {
    /**
     * 机器人主键
     */
    private String robotNameKey;

    /**
     * 机器人编号
     */
    private String robotName;

    /**
     * 机器人起点坐标
     */
    private String startPosition;

    /**
     * 机器人终点坐标
     */
    private String endPosition;

    /**
     * 机器人路径距离
     */
    private long routeDist;

    /**
     * 任务号
     */
    private String taskNo;

    /**
     * 机器人任务优先级
     */
    private int taskPriority;

    /**
     * 区分当前对象是哪个规则筛选出来的
     */
    private String remark;
}
