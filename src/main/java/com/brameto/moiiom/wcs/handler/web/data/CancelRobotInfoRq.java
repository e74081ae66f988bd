/*
 * Request that names the robot whose task is to be cancelled; msg defaults to empty.
 */
package com.brameto.moiiom.wcs.handler.web.data;

import lombok.Data;

/**
 * 取消小车任务
 */
@Data
public class CancelRobotInfoRq {
    private String robotName; // 小车名称
    private String msg = "";
}
