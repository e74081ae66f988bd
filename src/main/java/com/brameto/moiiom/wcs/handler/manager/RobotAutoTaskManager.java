/*
 * Tracks auto-dispatched tasks in memory, one per robot name, and links creating such a task to
 * the robot lock, the task database and the task status tracker. addLockAndSaveTask builds and
 * registers a new task. updateAutoTaskStatus records status changes for tasks held here and queues
 * a status refresh for task numbers it does not hold. checkFinishTask evicts finished or cancelled
 * tasks once their last update is old enough. Lookups by task number or destination scan every
 * tracked task.
 */
package com.brameto.moiiom.wcs.handler.manager;

import cn.hutool.extra.spring.SpringUtil;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.common.AutomaticDefines;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBusinessTask;
import com.brameto.moiiom.wcs.business.enums.SvrTaskStatus;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotAutoTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;
import com.brameto.moiiom.wcs.handler.manager.data.RenewTaskStatusInfo;
import com.brameto.moiiom.wcs.handler.manager.data.robotLock.VoTaskRobotStatusLock;
import com.brameto.moiiom.wcs.handler.web.data.RobotTaskRq;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RobotAutoTaskManager {
    private final static Logger log = LoggerFactory.getLogger(RobotAutoTaskManager.class);
    /**
     * 自动调度任务列表,key为车辆名
     */
    private final ConcurrentHashMap<String, RobotAutoTaskInfo> autoTaskLock = new ConcurrentHashMap<>();

    public List<RobotAutoTaskInfo> getAllAutoTask(){
        // Returns a new list of the current tasks, so callers can iterate it while the map
        // changes.
        return new ArrayList<>(autoTaskLock.values());
    }

    /**
     * Linear scan over all tracked tasks; returns the first task whose number matches, or null.
     */
    public RobotAutoTaskInfo getRobotAutoTaskInfoByTaskNo(String taskNo) {
        if (taskNo == null || taskNo.isEmpty()) {
            return null;
        }
        for (RobotAutoTaskInfo autoTaskInfo : autoTaskLock.values()) {
            if(autoTaskInfo.getTaskNo().equals(taskNo)){
                return autoTaskInfo;
            }
        }
        return null;
    }


    /**
     * Returns true when the node is null or empty, or when any tracked task has it as its
     * destination; false only for a named node that no tracked task targets.
     */
    public boolean checkDestNode(String destNode) {
        if(destNode == null || destNode.isEmpty()){
            return true;
        }

        for(RobotAutoTaskInfo autoTaskInfo : autoTaskLock.values()){
            if(autoTaskInfo.getDestNode().equals(destNode)){
                return true;
            }
        }
        return false;
    }

    public RobotAutoTaskInfo getRobotAutoTaskInfo(String robotName) {
        if(robotName == null || robotName.isEmpty()){
            return null;
        }
        return autoTaskLock.get(robotName);
    }

    /**
     * Empty names are ignored; ConcurrentHashMap.put rejects a null info with
     * NullPointerException.
     */
    public void addRobotAutoTaskLock(String robotName, RobotAutoTaskInfo info) {
        if(robotName == null || robotName.isEmpty()){
            return;
        }
        autoTaskLock.put(robotName, info);
    }

    public void removeRobotAutoTaskLock(String robotName) {
        if(robotName == null || robotName.isEmpty()){
            return;
        }
        autoTaskLock.remove(robotName);
    }

    /**
     * Resolves each tracked task's robot through RobotManager, skipping tasks with no robot name
     * or no known robot; on an exception it returns the robots gathered so far.
     */
    public List<RobotInfo>
    getAllAutoTaskRobot() {
        List<RobotInfo> robotList = new ArrayList<>();
        try{
            for (RobotAutoTaskInfo autoTaskInfo:autoTaskLock.values()){
                String robotNo=autoTaskInfo.getRobotName();
                if (robotNo==null || robotNo.isEmpty()){
                    continue;
                }
                RobotManager robotManager= SpringUtils.getBean(RobotManager.class);
                RobotInfo info=robotManager.getRobotInfo(robotNo);
                if (info==null){
                    continue;
                }
                robotList.add(info);
            }
            return robotList;
        }catch (Exception e){
            log.error("[getAllAutoTaskRobot] Catch on exception:{}",e.getMessage());
            return robotList;
        }
    }

    /**
     * Always returns true. A task held here gets its status set in place; otherwise the task
     * number and status are queued in TaskStatusRefreshManager.
     */
    public boolean updateAutoTaskStatus(String taskNo, String taskStatus) {
        //如果已经更新了lock,则需要更新lock内容,
        RobotAutoTaskManager autoTaskManager=SpringUtils.getBean(RobotAutoTaskManager.class);
        RobotAutoTaskInfo runningAutoTask = autoTaskManager.getRobotAutoTaskInfoByTaskNo(taskNo);
        if (runningAutoTask != null) {
            String infoTaskStatus = runningAutoTask.getTaskStatus();
            // The setter is skipped when the status is unchanged.
            if (!infoTaskStatus.equals(taskStatus)) {
                runningAutoTask.setTaskStatus(taskStatus);
            }
        }else {
            //如果当前系统中无自动调度任务,则加入状态刷新队列
            RenewTaskStatusInfo renewTaskStatusInfo = new RenewTaskStatusInfo();
            renewTaskStatusInfo.setTaskStatus(taskStatus);
            renewTaskStatusInfo.setTaskNo(taskNo);
            TaskStatusRefreshManager taskStatusRefreshManager =
                    SpringUtil.getBean(TaskStatusRefreshManager.class);
            taskStatusRefreshManager.addRefreshQueue(renewTaskStatusInfo);
        }
        return true;
    }


    /**
     * Runs in order: robot lock, in-memory task, database row, status tracker. An exception is
     * only logged, so any step that finished before it stays in effect.
     */
    public void addLockAndSaveTask(RobotTaskRq taskRq, int autoTaskType) {
        try {
            String robotName = taskRq.getRobotName();
            String taskNo = taskRq.getTaskNo();
            String startNode = taskRq.getStartNode();
            String destNode = taskRq.getActionNodeName();
            String retDestNode =taskRq.getRetActionNodeName();
            // A non-empty return action node replaces the action node as the destination in both
            // the database row and the in-memory task, e.g. action "N5" with return "N1" stores
            // N1.
            if (retDestNode!=null && !retDestNode.isEmpty()){
                destNode=retDestNode;
            }
            //先添加robotLock
            VoTaskRobotStatusLock robotStatusLock = new VoTaskRobotStatusLock();
            robotStatusLock.setTaskNo(taskNo);
            robotStatusLock.setRobotName(robotName);
            RobotLockManager robotLockManager = SpringUtils.getBean(RobotLockManager.class);
            robotLockManager.addRobotOnTaskLock(robotName, robotStatusLock);

            BusinessTaskEntity taskEntity = new BusinessTaskEntity();
            taskEntity.setTaskNo(taskNo);
            // The row is saved with type 0, floors 0, priority 0, an empty pallet code and status
            // INITIALIZED; the kind of auto task goes into autoTaskType.
            taskEntity.setTaskType(0);
            taskEntity.setAutoTaskType(autoTaskType);
            taskEntity.setStartNode(startNode);
            taskEntity.setDestNode(destNode);
            taskEntity.setTaskRobotNo(robotName);
            taskEntity.setStartFloor(0);
            taskEntity.setDestFloor(0);
            taskEntity.setPriority(0);
            taskEntity.setPalletCode("");
            taskEntity.setTaskStatus(SvrTaskStatus.INITIALIZED.getStatusName());
            taskEntity.setCreateTime(new Date());
            taskEntity.setUpdateTime(new Date());

            //本地内存任务锁添加任务
            RobotAutoTaskInfo info = new RobotAutoTaskInfo(new Date().getTime());
            info.setTaskNo(taskNo);
            info.setRobotName(robotName);
            info.setDestNode(destNode);
            info.setStartNode(startNode);
            info.setAutoTaskType(autoTaskType);

            RobotAutoTaskManager autoTaskManager = SpringUtils.getBean(RobotAutoTaskManager.class);
            // Replaces any task already recorded for this robot name.
            autoTaskManager.addRobotAutoTaskLock(robotName, info);

            //数据库保存任务
            DatabaseManagerByBusinessTask businessTask =
                    SpringUtils.getBean(DatabaseManagerByBusinessTask.class);
            businessTask.saveTaskInfo(taskEntity);

            //并且要给tasksStatusManager里面也更新一下相关信息
            TasksStatusManager statusManager = SpringUtils.getBean(TasksStatusManager.class);
            // Registers the new task as INITIALIZED with TasksStatusManager after the database
            // save.
            statusManager.addBusinessOnTask(taskNo, SvrTaskStatus.INITIALIZED.getStatusName());

        }catch (Exception e){
            log.error("[addLockAndSaveTask] catch onException {}", e.getMessage());
        }

    }

    /**
     * Removal runs in two passes, collecting first and deleting afterwards, so no entry is removed
     * while the entries are still being checked.
     */
    public void checkFinishTask() {
        Map<String, RobotAutoTaskInfo> removeList = new HashMap<>();
        for (Map.Entry<String, RobotAutoTaskInfo> entry
                :autoTaskLock.entrySet()){
            String robotNo=entry.getKey();
            //获取autoTask
            RobotAutoTaskInfo taskInfo=autoTaskLock.get(robotNo);
            //只在更新时间超过等待时间后才检查
            long spanTime=new Date().getTime()- taskInfo.getUpdateTime();
            if (spanTime<AutomaticDefines.TASK_FINISH_REMOVE_TIME){
                continue;
            }
            //获取Status,如果任务已完成或已取消则removeFromLocalLock
            String taskStatus=taskInfo.getTaskStatus();
            // Only FINISHED and CANCELLED, compared ignoring case, lead to removal; a task with
            // any other status stays, however old it is.
            if (taskStatus.equalsIgnoreCase(TaskState.FINISHED.getStatusName())) {
                removeList.put(robotNo, taskInfo);
            }else if (taskStatus.equalsIgnoreCase(TaskState.CANCELLED.getStatusName())) {
                removeList.put(robotNo, taskInfo);
            }
        }
        if (!removeList.isEmpty()) {
            log.info("[RobotAutoTaskManager] removeTaskList : {}",removeList.keySet());
        }
        for (Map.Entry<String, RobotAutoTaskInfo> entry : removeList.entrySet()) {
            autoTaskLock.remove(entry.getKey(), entry.getValue()); //只移除收集到的那个任务,期间新加的任务保留
        }
    }
}
