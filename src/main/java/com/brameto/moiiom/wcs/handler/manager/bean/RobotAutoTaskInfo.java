/*
 * Holds one robot's automatic task: its nodes, task number, type, status and timestamps. Lombok
 * generates the other accessors. The hand-written status setter keeps the update time current. It
 * also ignores changes once the status is finished or cancelled, and pushes each real change to
 * the refresh manager bean's queue.
 */
package com.brameto.moiiom.wcs.handler.manager.bean;

import cn.hutool.extra.spring.SpringUtil;

import com.brameto.moiiom.wcs.business.enums.SvrTaskStatus;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.TaskStatusRefreshManager;
import com.brameto.moiiom.wcs.handler.manager.data.RenewTaskStatusInfo;
import lombok.Data;

@Data
public class RobotAutoTaskInfo {

    private String robotName;
    private String startNode;
    private String destNode;
    private String taskNo;
    private int autoTaskType=0;
    private String taskStatus;
    private long pushTime;
    private long updateTime;

    /**
     * A new task starts in the initialized status with updateTime set to now. The robot, node and
     * task-number fields stay null until set.
     */
    public RobotAutoTaskInfo(long pushTime){
        this.pushTime=pushTime;
        this.taskStatus= SvrTaskStatus.INITIALIZED.getStatusName();
        this.updateTime=System.currentTimeMillis();
    }


    /**
     * 完成或取消后状态不再变化；状态变化时加入刷新队列
     */
    public void setTaskStatus(String taskStatus){
        // This runs before any check, so a repeated or ignored status still counts as an update.
        this.updateTime=System.currentTimeMillis();
        if(!this.taskStatus.equalsIgnoreCase(taskStatus)){
            if(this.taskStatus.equalsIgnoreCase(TaskState.FINISHED.getStatusName())
                    || this.taskStatus.equalsIgnoreCase(TaskState.CANCELLED.getStatusName())){
                return;
            }
            this.taskStatus=taskStatus;
            RenewTaskStatusInfo renewTaskStatusInfo = new RenewTaskStatusInfo();
            renewTaskStatusInfo.setTaskStatus(taskStatus);
            renewTaskStatusInfo.setTaskNo(taskNo);
            SpringUtil.getBean(TaskStatusRefreshManager.class).addRefreshQueue(renewTaskStatusInfo);
        }
    }




}
