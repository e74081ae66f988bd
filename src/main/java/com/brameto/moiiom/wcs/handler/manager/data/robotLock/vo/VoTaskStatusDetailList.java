/*
 * Holds task status details keyed by task number in a ConcurrentHashMap that starts empty, so
 * single entries can be read and updated from several threads.
 */
package com.brameto.moiiom.wcs.handler.manager.data.robotLock.vo;

import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

@Data
public class VoTaskStatusDetailList {
    /**
     * 任务状态数据：key=任务号
     */
    private ConcurrentHashMap<String, VoTaskStatusDetail> taskNoMap = new ConcurrentHashMap<>();
}
