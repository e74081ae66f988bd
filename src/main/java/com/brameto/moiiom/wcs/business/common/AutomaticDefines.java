/*
 * Shared constants: a placeholder description, five WMS task type codes numbered 1 to 5, and robot
 * and task timing thresholds in milliseconds.
 */
package com.brameto.moiiom.wcs.business.common;

public class AutomaticDefines {
    public static final String NONE_DESC = "none";

    public static final Integer WMS_TASK_TYPE_1 = 1;
    public static final Integer WMS_TASK_TYPE_2 = 2;
    public static final Integer WMS_TASK_TYPE_3 = 3;
    public static final Integer WMS_TASK_TYPE_4 = 4;
    public static final Integer WMS_TASK_TYPE_5 = 5;

    // 机器人作业时间定义（毫秒）
    public static final long ROBOT_IDLE_STATE_THRESHOLD_TIME = 10000;
    public static final long ROBOT_WAIT_IDLE_STATE_THRESHOLD_TIME = 5000;
    public static final long ROBOT_NORMAL_IDLE_STATE_THRESHOLD_TIME = 2000;
    /**
     * 120000 ms is two minutes.
     */
    public static final long TASK_FINISH_REMOVE_TIME = 120000;
    public static final long ROBOT_TIME_OUT = 10000; // 机器人状态超时时间
    public static final long TASK_TIME_OUT = 7200000; // 任务超时时间
    /**
     * 10800000 ms is three hours, one hour longer than TASK_TIME_OUT's 7200000 ms, which is two
     * hours.
     */
    public static final long TASK_RENEW_TIME_OUT = 10800000;
    /**
     * 240000 ms is four minutes.
     */
    public static final long TASK_RUNNING_TIME_OUT = 240000; // 运行中任务超时时间
    public static final long ROBOT_IDLE_TIME = 5000;
}
