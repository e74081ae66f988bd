/*
 * Produces unique numeric-string identifiers that increase with time, using Hutool's Snowflake
 * generator.
 */
package com.brameto.moiiom.wcs.util;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一编号生成
 */
public class UUIDUtils {

    /**
     * 按时间递增的唯一编号（雪花算法）
     */
    public static String createTimeUUID() {
        return IdUtil.getSnowflakeNextIdStr();
    }
}
