package com.brameto.moiiom.wcs.business.common;

/**
 * 分配模式定义
 */
public class RunModeDefines {

    // 正常分配
    public static final String RUN_MODE_NORMAL = "normal";

    // 全体待命
    public static final String RUN_MODE_WAIT = "wait";

    // 快速出库
    public static final String RUN_MODE_OUT = "out";

}
