/*
 * Buffers task status changes in memory and writes them to the database in batches.
 * addRefreshQueue keeps the latest RenewTaskStatusInfo for each task number, stamps the time and
 * queues the number. renewToDb then handles as many queue entries as it found at its start,
 * writing each through handleRenew, and finally drops every task whose stamp is older than
 * AutomaticDefines.TASK_RENEW_TIME_OUT. The three collections share task numbers as keys. A number
 * queued several times is written with whatever status was stored last.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.common.AutomaticDefines;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBusinessTask;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.data.RenewTaskStatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskStatusRefreshManager {
    private static final Logger log = LoggerFactory.getLogger(TaskStatusRefreshManager.class);

    /**
     * Latest status info for each task number; a later add for the same number replaces it.
     * Entries leave on a successful write of a finished or cancelled status, or at timeout.
     */
    private final ConcurrentHashMap<String , RenewTaskStatusInfo> taskInfoList = new ConcurrentHashMap<>();

    /**
     * Time in milliseconds of the latest add for each task. Re-adding a task restarts its clock,
     * and entries stay here until the timeout check removes them.
     */
    private final ConcurrentHashMap<String , Long> timeoutList = new ConcurrentHashMap<>();

    /**
     * Task numbers waiting to be written; the same number can be queued more than once.
     */
    private final BlockingQueue<String> renewQueue = new LinkedBlockingQueue<>();

    public void addTimeOutList(String taskNo){
        long currentTime = System.currentTimeMillis();
        this.timeoutList.put(taskNo , currentTime);
    }

    public void checkTaskTimeout(){
        List<String> removeList = new ArrayList<>();
        for (String strTaskNo : this.timeoutList.keySet()) {
            long recordTime = timeoutList.get(strTaskNo);
            long currentTime = System.currentTimeMillis();
            // Example: stamped at 1,000 ms and checked at 5,000 ms gives spanTime 4,000. The task
            // is dropped only when this strictly exceeds the timeout constant.
            long spanTime = currentTime - recordTime;

            /** 3小时超时更新时长 **/
            if (spanTime > AutomaticDefines.TASK_RENEW_TIME_OUT){
                removeList.add(strTaskNo);
            }
        }

        if(!removeList.isEmpty()){
            log.info("[TaskStatusRefreshManager.renewToDb] remove time out task! list:{}",removeList);


            /** 清除超时更新 **/
            for (String removeKey : removeList) {
                // The key is removed from all three collections together, so no queued number is
                // left pointing at info that is gone. remove on the queue takes out one
                // occurrence.
                this.renewQueue.remove(removeKey);
                this.timeoutList.remove(removeKey);
                this.taskInfoList.remove(removeKey);
            }
        }
    }

    /** 添加待更新的更新任务 **/
    public void addRefreshQueue(RenewTaskStatusInfo taskInfo){
        String taskNo = taskInfo.getTaskNo();
        // Null or empty numbers are ignored, so nothing is ever stored under an empty key.
        if ((taskNo == null) || (taskNo.isEmpty())){
            return;
        }

        this.taskInfoList.put(taskNo , taskInfo);
        this.addTimeOutList(taskNo);
        this.renewQueue.offer(taskNo);
    }

    private String getTaskNoByQueue(BlockingQueue<String> renewQueue)
    {
        // Returns "" when the queue is empty or take is interrupted. handleRenew treats "" as
        // nothing to do.
        String taskNo = "";
        try{
            if (!renewQueue.isEmpty()){
                taskNo = renewQueue.take();
            }
        }catch (Exception exception)
        {
            taskNo = "";
        }

        return taskNo;
    }

    /** 处理队列中待更新的任务 **/
    public void renewToDb(){
        // The size is read once, so numbers re-queued by handleRenew after a failed write wait for
        // the next call. Example: with 3 queued and 1 failing, the loop still runs 3 times and the
        // failed one is retried later.
        int intRenewQueueLen = this.renewQueue.size();
        if (intRenewQueueLen == 0){
            return;
        }
        log.info("[TaskStatusRefreshManager.renewToDb] wait renew task number:{}" , intRenewQueueLen);

        for (int i = 0; i < intRenewQueueLen; i++) {
            handleRenew(getTaskNoByQueue(renewQueue));
        }

        /** 超时检测 **/
        this.checkTaskTimeout();
    }


    private void handleRenew(String taskNo){
        if ((null == taskNo) || (taskNo.isEmpty())){
            return;
        }

        // The info may be gone after a terminal status was written or after timeout, so extra
        // queued copies of that number are skipped here.
        RenewTaskStatusInfo info = taskInfoList.get(taskNo);

        if (info == null){
            log.info("[TaskStatusRefreshManager.handleRenew] Can not Not Found is taskInfo!  [taskNo:{}] " ,taskNo);
            return;
        }

        /** 检测任务是否存在 **/
        DatabaseManagerByBusinessTask databaseManager = SpringUtils.getBean(DatabaseManagerByBusinessTask.class);
        List<BusinessTaskEntity> dbList = databaseManager.queryTaskInfo(taskNo);
        // A task missing from the database leaves the queue, but its info stays until the timeout
        // check clears it.
        if (dbList.isEmpty()){
            log.error("[TaskStatusRefreshManager.handleRenew] Can not Not Found is taskNo!  [taskNo:{}] " ,taskNo);
            return;
        }

        /** 将缓存信息刷到数据库 **/
        String taskStatus = info.getTaskStatus();
        boolean ret = databaseManager.updateTaskStatus(taskNo , taskStatus);

        // A failed write puts the number back on the queue and keeps its info, so the next
        // renewToDb tries again.
        if (!ret){
            /** 更新失败加回队列 **/
            boolean taskAdd = this.renewQueue.offer(taskNo);
            if (taskAdd){
                log.info("[TaskStatusRefreshManager.handleRenew] task offer fail!  [taskNo:{}][taskStatus:{}] " ,taskNo , taskStatus);
            }
        }else{
            log.info("[TaskStatusRefreshManager.handleRenew] renew task status Successful!  [taskNo:{}],[taskStatus:{}] " ,taskNo , taskStatus);
            // Only finished or cancelled statuses, compared without case, release the cached info.
            // Other statuses stay so a later add can replace them.
            if (taskStatus.equalsIgnoreCase(TaskState.FINISHED.getStatusName()) || taskStatus.equalsIgnoreCase(TaskState.CANCELLED.getStatusName()))
            {
                taskInfoList.remove(taskNo);
            }
        }
    }
}
