/*
 * String values for the robot allocation mode setting; BasicConfigManger starts with MODE_BALANCE
 * as its robot_allot_mode default.
 */
package com.brameto.moiiom.wcs.business.common;

/**
 * 机器人-分配模式定义
 */
public class RobotAllotModeDefines {
    public static final String MODE_BALANCE = "balance"; // 均衡分配
    public static final String MODE_PRIORITY_A = "A";
    public static final String MODE_PRIORITY_B = "B";
    public static final String MODE_PRIORITY_A_PARTIAL = "A_PARTIAL";
    public static final String MODE_PRIORITY_B_PARTIAL = "B_PARTIAL";
}
