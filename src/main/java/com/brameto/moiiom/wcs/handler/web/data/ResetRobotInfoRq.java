/*
 * Request that names the robot to return to ready; msg defaults to empty.
 */
package com.brameto.moiiom.wcs.handler.web.data;

import lombok.Data;

/**
 * 小车恢复就绪
 */
@Data
public class ResetRobotInfoRq {
    private String robotName; // 小车名称
    private String msg = "";
}
