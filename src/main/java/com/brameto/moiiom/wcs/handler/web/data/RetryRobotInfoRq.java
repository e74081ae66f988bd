/*
 * Request that names the robot whose task is retried; msg defaults to empty.
 */
package com.brameto.moiiom.wcs.handler.web.data;

import lombok.Data;

/**
 * 小车任务重试
 */
@Data
public class RetryRobotInfoRq {
    private String robotName; // 小车名称
    private String msg = "";
}
