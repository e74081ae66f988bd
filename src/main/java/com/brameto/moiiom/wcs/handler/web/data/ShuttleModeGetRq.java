/*
 * Request for querying the run mode; msg defaults to empty.
 */
package com.brameto.moiiom.wcs.handler.web.data;

import lombok.Data;

/**
 * 查询调度运行模式
 */
@Data
public class ShuttleModeGetRq {
    private String runMode; // 运行模式 normal/wait/out
    private String msg = "";
}
