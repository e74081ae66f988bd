/*
 * Integer status codes for devices reported by RDS; as compile-time int constants they can be used
 * directly as switch case labels.
 */
package com.brameto.moiiom.wcs.business.common;

public class RdsCoreDefines {
    public static final int RDS_DEVICE_STATUS_MOVING = 1; //移动
    public static final int RDS_DEVICE_STATUS_ACTION = 2; //动作
    public static final int RDS_DEVICE_STATUS_READY = 3; //就绪
    public static final int RDS_DEVICE_STATUS_PAUSE = 4; //暂停
    public static final int RDS_DEVICE_STATUS_CHARGE = 5; //充电
    public static final int RDS_DEVICE_STATUS_ERROR = 6; //错误
    public static final int RDS_DEVICE_STATUS_SLEEP = 7; //休眠
    public static final int RDS_DEVICE_STATUS_NO_CONTACT = 8; //断联
    /**
     * Codes jump from 8 to 11, so a status of 9 or 10 matches none of these constants.
     */
    public static final int RDS_DEVICE_STATUS_WAITING = 11; //等待
    public static final int RDS_DEVICE_STATUS_SENDING_MAP = 12; //地图传输
    public static final int RDS_DEVICE_STATUS_BATTERY_BALANCE = 13; //电池均衡
    public static final int RDS_DEVICE_STATUS_DISCONNECT = 255; //无连接
    /**
     * 99 is declared after 255, so the codes are not listed in ascending order.
     */
    public static final int RDS_DEVICE_STATUS_UNKNOWN = 99; //unknown
}
