/*
 * String checks that treat null as empty or absent instead of throwing.
 */
package com.brameto.moiiom.common.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 判断字符串是否为空（null 或 ""）
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 判断字符串是否包含指定的子串，任一为 null 时返回 false
     */
    public static boolean contains(CharSequence seq, CharSequence searchSeq) {
        if (seq == null || searchSeq == null) {
            return false;
        }
        // The CharSequence is turned into a String so contains works for any CharSequence type,
        // and an empty searchSeq gives true.
        return seq.toString().contains(searchSeq);
    }
}
