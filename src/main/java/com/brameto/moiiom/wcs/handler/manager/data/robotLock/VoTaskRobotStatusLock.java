/*
 * Binds a robot name to a task number, keeping the bind time both as a number and as text.
 */
package com.brameto.moiiom.wcs.handler.manager.data.robotLock;

import lombok.Data;

/**
 * 机器人和任务号的绑定关系信息
 **/
@Data
public class VoTaskRobotStatusLock {
    private String robotName;
    private String taskNo;
    private long bindTime;
    private String strBindTime;
}
