/*
 * Holds a task number and status to push, with pushTime defaulting to the object's creation time
 * in milliseconds.
 */
package com.brameto.moiiom.wcs.handler.manager.data;

import lombok.Data;

@Data
public class RenewTaskStatusInfo {
    /**
     * 任务号
     */
    private String taskNo;
    /**
     * 任务状态
     */
    private String taskStatus;
    /**
     * 推送时间
     */
    private long pushTime = System.currentTimeMillis();
}
