/*
 * Holds one task's nodes, type, priority, state and timestamps, and derives coordinates, floors
 * and a layer label from the node numbers when it is built. State changes go through setTaskState,
 * which stamps the update time and, for each real change of state, queues a status record with the
 * Spring-managed TaskStatusRefreshManager.
 */
package com.brameto.moiiom.wcs.handler.manager.bean;

import cn.hutool.extra.spring.SpringUtil;

import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.TaskStatusRefreshManager;
import com.brameto.moiiom.wcs.handler.manager.data.RenewTaskStatusInfo;
import com.brameto.moiiom.wcs.util.BusinessTaskUtils;

import lombok.Data;
import lombok.Getter;

/**
 * #需要关注这个任务的实际执行机器人信息吗？
 */
@Getter
@Data
public class TaskInfo {
    private String taskNo;

    private String startNode;

    private String destNode;

    /**
     * 默认都是空字符串
     */
    private String robotName = "";

    private String plannedRobotName = "";

    private String palletCode = "";

    private int taskType;

    private int priority;

    private final int[] startCov;

    private final int[] destCov;

    private int startFloor;

    private int destFloor;

    private String taskLayer;

    private TaskState taskState;

    private long createTime;

    private long updateTime;

    /* wcs内部特有的数值判定的属性值(Provided to the internal decision making and calculation) */

    // 起点与终点是否在同一层
    private final boolean sameFloor;

    // 任务分组，默认为空字符串
    private String taskGroup;


    public TaskInfo(String taskNo, String startNode, String destNode, int taskType) {
        this.taskNo = taskNo;
        this.startNode = startNode;
        this.destNode = destNode;
        this.taskType = taskType;

        // Later lines read index 2 of both arrays, so the helper must return at least three values
        // for each node.
        this.startCov = BusinessTaskUtils.getCoXYZFromNodeNo(startNode);
        this.destCov = BusinessTaskUtils.getCoXYZFromNodeNo(destNode);

        this.startFloor = BusinessTaskUtils.getNodeLayer(startNode);
        this.destFloor = BusinessTaskUtils.getNodeLayer(destNode);

        // Built from the start coordinate's third value rather than from startFloor; a value of 3
        // gives "Layer-3".
        this.taskLayer = "Layer-" + (startCov[2]);
        this.taskState = TaskState.INITIALIZED;

        this.createTime = System.currentTimeMillis();
        this.updateTime = System.currentTimeMillis();

        // Compares the third coordinate values, not startFloor and destFloor.
        sameFloor = startCov[2] == destCov[2];
        taskGroup = "";

    }

    /**
     * 设置任务的状态
     * 此时更新时间
     * 属性发送
     * @param taskState 状态
     */
    public void setTaskState(TaskState taskState) {
        // The time is stamped even when the state is unchanged or the change is refused below.
        this.updateTime = System.currentTimeMillis();
        if (this.taskState != taskState) {
            // FINISHED and CANCELLED are final: later changes are dropped and no refresh is
            // queued.
            if (this.taskState == TaskState.FINISHED || this.taskState == TaskState.CANCELLED) {
                return;
            }
            this.taskState = taskState;
            RenewTaskStatusInfo renewTaskStatusInfo = new RenewTaskStatusInfo();
            renewTaskStatusInfo.setTaskStatus(taskState.getStatusName());
            renewTaskStatusInfo.setTaskNo(taskNo);
            // Needs a running Spring context; the record carries the new status name and the task
            // number.
            SpringUtil.getBean(TaskStatusRefreshManager.class).addRefreshQueue(renewTaskStatusInfo);
        }
    }
}
