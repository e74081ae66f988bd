package com.brameto.moiiom.wcs.business.common;

/**
 * 机器人选择规则定义
 */
public class RobotChooseDefines {
    /**
     * 所有机器人 无差别分配
     */
    public static final String CHOOSE_RULES_NAME_ALL = "all";
    /**
     * 混合策略
     */
    public static final String CHOOSE_RULES_NAME_MIXED = "mixed";
    /**
     * 空闲 优先分配
     */
    public static final String CHOOSE_RULES_NAME_IDLE = "idle";
}
