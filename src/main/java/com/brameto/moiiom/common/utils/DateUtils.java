/*
 * Formats and parses timestamps in the one pattern yyyy-MM-dd HH:mm:ss, using the JVM default time
 * zone.
 */
package com.brameto.moiiom.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具类
 */
public class DateUtils {

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTime() {
        return dateTime(new Date());
    }

    /**
     * 日期转文本，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String dateTime(Date date) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe, and
        // one shared instance could garble results across threads.
        return new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS).format(date);
    }

    /**
     * 文本（yyyy-MM-dd HH:mm:ss）转日期，无法解析时返回 null
     */
    public static Date parseDate(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }
}
