/*
 * Constants for the shuttle vehicles: a placeholder description, a time value in milliseconds, and
 * the numeric task type codes.
 */
package com.brameto.moiiom.wcs.business.common;

/**
 * 穿梭车常量
 */
public class AutomaticShuttleDefines {

    public static final String NONE_DESC = "none";
    /**
     * 10000 ms is ten seconds; the L suffix makes the literal a long.
     */
    public static final long ROBOT_TIME = 10000L;

    /**
     * 任务类型定义
     */
    public static final Integer SHUTTLE_TASK_TYPE_DEFAULT = 0; // 默认
    public static final Integer SHUTTLE_TASK_TYPE_GET = 1; // 取
    public static final Integer SHUTTLE_TASK_TYPE_PUT = 2; // 存
    public static final Integer SHUTTLE_TASK_TYPE_CHARGING = 3; // 充电
    public static final Integer SHUTTLE_TASK_TYPE_DISCHARGING = 4; // 放电
    /**
     * Move, standby and reset use codes 200 to 202, leaving a gap after the codes 0 to 4 above.
     */
    public static final Integer SHUTTLE_TASK_TYPE_MOVE = 200; // 移库
    public static final Integer SHUTTLE_TASK_TYPE_STANDBY = 201; // 待机
    public static final Integer SHUTTLE_TASK_TYPE_RESET = 202; // 重置

}
