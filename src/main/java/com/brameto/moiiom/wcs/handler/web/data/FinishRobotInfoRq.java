/*
 * Request that names a robot and a task number to force-complete; msg defaults to empty.
 */
package com.brameto.moiiom.wcs.handler.web.data;

import lombok.Data;

/**
 * 强制完成小车任务
 */
@Data
public class FinishRobotInfoRq {
    private String robotName; // 小车名称
    private String taskNo;
    private String msg = "";
}
