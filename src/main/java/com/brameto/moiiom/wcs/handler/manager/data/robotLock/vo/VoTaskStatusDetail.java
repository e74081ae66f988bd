package com.brameto.moiiom.wcs.handler.manager.data.robotLock.vo;

import lombok.Data;

/**
 * 任务的状态信息
 **/
@Data
public class VoTaskStatusDetail {
    /**
     * 任务号
     */
    private String taskNo;
    /**
     * 当前任务状态
     */
    private String currentStatus;
    /**
     * 时间
     */
    private String strBindTime;
    /**
     * 次数
     */
    private long count = 0;
}
