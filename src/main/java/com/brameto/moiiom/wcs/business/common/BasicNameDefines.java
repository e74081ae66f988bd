/*
 * String keys naming the task-manager configuration settings. Each of the twelve values is spelled
 * exactly like a field name in BasicConfigManger, so a key and its field match character for
 * character; keep the two in step when adding or renaming a setting.
 */
package com.brameto.moiiom.wcs.business.common;

/**
 * 任务管理 配置名称定义
 */
public class BasicNameDefines {

    /**
     * In BasicConfigManger this setting is a String whose default is "0", unlike the boolean and
     * Integer settings named below.
     */
    public static final String RANDOM_PARAM_NAME = "random_param";

    /**
     * http接口请求输出控制
     */
    public static final String HTTP_REQUEST_PRINT_SWITCH_NAME = "http_request_print_switch";

    /**
     * 机器人选择规则
     */
    public static final String TASK_CHOOSE_RULES_NAME = "task_choose_rules";

    /**
     * 空闲机器人充电设置
     */
    public static final String ROBOT_AUTO_CHARGING_NAME = "robot_auto_charging";

    /**
     * 空闲机器人待机设置
     */
    public static final String ROBOT_AUTO_STANDBY_NAME = "robot_auto_standby";

    /**
     * 分配模式设置
     */
    public static final String RUN_MODE_NAME = "run_mode";

    /**
     * 充电区设置
     */
    public static final String CHARGING_STATION_NUMBER_NAME = "charging_station_number";

    /**
     * 机器人分配模式
     */
    public static final String ROBOT_ALLOT_MODE_NAME = "robot_allot_mode";

    /**
     * 待命模式选取机器人楼层
     */
    public static final String WAIT_MODE_CHOOSE_ROBOT_LAYER_NAME = "wait_mode_choose_robot_layer";

    /**
     * 穿梭车调度模式检测
     */
    public static final String SHUTTLE_RUN_MODE_CHECK = "shuttle_run_mode_check";

    /**
     * 出库模式选择当前层机器人
     */
    public static final String OUT_MODE_CHOOSE_CURRENT_LAYER_ROBOT = "out_mode_choose_current_layer_robot";

    /**
     * 混合策略占比显示
     */
    public static final String MIXED_COST_PRINT_NAME = "mixed_cost_print";
}
