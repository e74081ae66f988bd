/*
 * Checks whether text parses as an int, using Hutool's NumberUtil.isInteger.
 */
package com.brameto.moiiom.wcs.util;

import cn.hutool.core.util.NumberUtil;

/**
 * 整数工具类
 */
public class intUtils {

    /**
     * 文本是否为 int 范围内的整数
     */
    public static boolean isNumber(String value) {
        return NumberUtil.isInteger(value);
    }
}
