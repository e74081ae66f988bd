/*
 * Request that carries the new run mode; msg defaults to empty.
 */
package com.brameto.moiiom.wcs.handler.web.data;

import lombok.Data;

/**
 * 修改调度运行模式
 */
@Data
public class ShuttleModeChangeRq {
    private String runMode; // 运行模式 normal/wait/out
    private String msg = "";
}
