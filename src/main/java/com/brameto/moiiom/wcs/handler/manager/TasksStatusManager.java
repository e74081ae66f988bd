/*
 * Records task statuses in Redis and reports status changes to the WMS. addBusinessOnTask stores a
 * JSON VoTaskStatusDetail (task number, bind time, status, counter) under the key prefix plus the
 * task number, inside one Redisson lock. Inside a second lock, checkStatusOnTask first retries the
 * reports held in the in-memory cache. It then scans every record key and hands each record to
 * handleTask. handleTask looks up the task's current status in AutomaticTaskManager,
 * RobotAutoTaskManager or the database, and calls emitCommitWmsTaskStatusEvent when that status
 * differs from the stored one. Each check that finds the task missing, or whose report fails,
 * raises the record's counter. Records are deleted when the reported status is finished or
 * cancelled, or when the counter passes its limit.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.DateUtils;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBusinessTask;
import com.brameto.moiiom.wcs.business.enums.SvrTaskStatus;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotAutoTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;
import com.brameto.moiiom.wcs.handler.manager.data.robotLock.vo.VoTaskStatusDetail;
import com.brameto.moiiom.wcs.handler.web.RequestToWms;
import com.brameto.moiiom.wcs.util.RedisServices;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TasksStatusManager {
    private static final Logger log = LoggerFactory.getLogger(TasksStatusManager.class);

    @Resource
    private RedissonClient redisson;

    @Resource
    private RequestToWms wmsServer;

    /**
     * The write lock and the check lock are distinct Redisson locks, so storing a record does not
     * wait for a check pass to finish.
     */
    private static final String TASK_MANAGER_LOCK_KEY = "WCS_TASK_MANAGER_STATUS_LOCK";
    private static final String TASK_MANAGER_LOCK_UPLOAD_KEY = "WCS_TASK_MANAGER_STATUS_UPLOAD_LOCK";
    /**
     * Key prefix for status records; the scan pattern is built from it.
     */
    private static final String TASK_MANAGER_KEY_NAME = "WCS_TASK_KEY_MANAGER";
    /**
     * Task numbers whose report should be retried on the next check pass, each mapped to the
     * status that will be sent.
     */
    private final ConcurrentHashMap<String , String> cacheTaskStatusList = new ConcurrentHashMap<>();

    private static String getTaskLockKey(String taskNo){
        // Example: "T1" gives "WCS_TASK_KEY_MANAGER:T1", and "*" gives the scan pattern that
        // matches every record.
        return TasksStatusManager.TASK_MANAGER_KEY_NAME + ":" + taskNo;
    }

    public void addCacheTaskStatus(String taskNo){
        if ((taskNo == null) || (taskNo.isEmpty())){
            return;
        }
        // The status is fixed, so a retry from the cache always reports "EXECUTING", whatever the
        // task's real state is.
        String status = "EXECUTING";
        this.cacheTaskStatusList.put(taskNo , status);
    }


    public void removeCacheTaskStatus(String taskNo){
        if ((taskNo == null) || (taskNo.isEmpty())){
            return;
        }
        this.cacheTaskStatusList.remove(taskNo);
    }


    private void uploadCacheTaskStatus(){

        try{
            // Removing entries while iterating is allowed by ConcurrentHashMap's weakly consistent
            // iterator. A failed report stays for the next pass, but an exception ends this pass
            // for the remaining entries.
            for (Map.Entry<String,String> entry : cacheTaskStatusList.entrySet())
            {
                String taskKey = entry.getKey();
                String dbStatus = entry.getValue();
                boolean uploadStatus = this.emitCommitWmsTaskStatusEvent(taskKey, dbStatus);
                if (uploadStatus){
                    this.removeCacheTaskStatus(taskKey);
                }
            }
        } catch (Exception e) {
            log.error("[uploadCacheTaskStatus]:{}" , e.getMessage());
        }
    }


    /**
     * Returns false for a null or empty number or on any exception, and true once the record is
     * written. The write replaces any record already stored for the task, including its counter.
     */
    public boolean addBusinessOnTask(String taskNo , String status){

        if ((taskNo == null) || (taskNo.isEmpty())){
            return false;
        }

        RLock lock = redisson.getLock(TASK_MANAGER_LOCK_KEY);
        try {
            //得到锁
            lock.lock();

            //对象初始化
            VoTaskStatusDetail detail = new VoTaskStatusDetail();

            /** 赋值指定参数 **/
            detail.setTaskNo(taskNo);
            detail.setStrBindTime(DateUtils.getCurrentTime());
            detail.setCurrentStatus(status);


            String taskLockKey = getTaskLockKey(taskNo);
            String value = JSONObject.toJSONString(detail);

            /** 任务状态加锁更新 **/
            RedisServices bean = SpringUtils.getBean(RedisServices.class);
            // The key is written with RedisServices' timeout variant, so the record can also
            // expire on its own between check passes.
            bean.setValueByTimeOut(taskLockKey , value);

        } catch (Exception e) {
            log.error("[addBusinessOnTask]:{}" , e.getMessage());
            // This return still runs the finally block, so the lock is released on both the
            // success and the failure path.
            return false;
        } finally {
            //释放锁
            lock.unlock();
        }

        return true;
    }

    /**
     * The whole pass runs under the upload lock: cache retries first, then every stored record.
     * Exceptions are logged and the lock is released in finally.
     */
    public void checkStatusOnTask(){

        RLock lock = redisson.getLock(TASK_MANAGER_LOCK_UPLOAD_KEY);
        try {
            //得到锁
            lock.lock();

            /** 上传没有上传成功的任务 **/
            this.uploadCacheTaskStatus();

            /** 待处理任务的key **/
            Set<String> keys = SpringUtils.getBean(RedisServices.class).getKeysByPatternUsingScan(getTaskLockKey("*"));

            if ((keys == null) || (keys.isEmpty())){
                // Returning from inside the try still reaches finally, so the lock is released
                // when there are no keys.
                return;
            }

            /** 打印待处理任务 **/
            TasksStatusManager.printTaskList(keys);

            for (String taskKey : keys) {
                /** 对指定的key进行任务上传 **/
                boolean ret = SpringUtils.getBean(RedisServices.class).isKey(taskKey);
                if (!ret){
                    continue;
                }

                /** 读取任务状态详情 **/
                String taskValue = SpringUtils.getBean(RedisServices.class).getKey(taskKey);
                VoTaskStatusDetail statusDetail = JSONObject.parseObject(taskValue,VoTaskStatusDetail.class);

                /**  调用任务处理 **/
                this.handleTask(taskKey , statusDetail);
            }
        } catch (Exception e) {
            log.error("[checkStatusOnTask]:{}" , e.getMessage());
        } finally {
            //释放锁
            lock.unlock();
        }
    }

    /**
     * Logs the task numbers with the prefix stripped, separated by commas. Example: keys
     * "WCS_TASK_KEY_MANAGER:A" and "WCS_TASK_KEY_MANAGER:B" give "A,B"; the counter stops a comma
     * being added after the last one.
     */
    private static void printTaskList(Set<String> keys) {
        StringBuilder stringBuilder = new StringBuilder();
        int keysNumber = keys.size();
        int count = 1;
        for (String key : keys) {
            key = key.replace(TASK_MANAGER_KEY_NAME + ":" , "");
            stringBuilder.append(key);
            if (count < keysNumber){
                stringBuilder.append(",");
            }
            count += 1;
        }
        log.info("[checkStatusOnTask] handleTaskList:{}",stringBuilder);
    }

    /**
     * Exceptions, including a null list from the database lookup, are caught and logged, and the
     * record is left for the next pass.
     */
    private void handleTask(String taskLockKey , VoTaskStatusDetail statusDetail) {
        try {
            if ((statusDetail == null) || (taskLockKey == null) || (taskLockKey.isEmpty())){
                return;
            }

            /** step1：状态已取出 **/
            String currentStatus = statusDetail.getCurrentStatus();

            /** setp2:判断是任务是否存在 **/
            String dbStatus = "";
            String taskNo = statusDetail.getTaskNo();
            AutomaticTaskManager autoBean = SpringUtils.getBean(AutomaticTaskManager.class);
            TaskInfo taskInfo = autoBean.getTaskInfo(taskNo);

            RobotAutoTaskManager robotAutoBean = SpringUtils.getBean(RobotAutoTaskManager.class);
            RobotAutoTaskInfo autoTaskInfo = robotAutoBean.getRobotAutoTaskInfoByTaskNo(taskNo);

            /** 如果任务中都没有找到任务检测数据库 **/
            if ((taskInfo == null) && (autoTaskInfo == null)){
                DatabaseManagerByBusinessTask bean = SpringUtils.getBean(DatabaseManagerByBusinessTask.class);
                List<BusinessTaskEntity> dbList = bean.queryTaskInfo(taskNo);

                /** 如果任务不存在则计数 **/
                if ((dbList == null) || (dbList.isEmpty())){
                    // Here the counter counts passes that could not find the task. The record is
                    // saved first and then deleted once the counter exceeds 100.
                    statusDetail.setCount(statusDetail.getCount() + 1);
                    String value = JSONObject.toJSONString(statusDetail);

                    /** 刷新上传次数 **/
                    SpringUtils.getBean(RedisServices.class).setValueByTimeOut(taskLockKey , value);

                    /** 最大计数限定为100 **/
                    if (statusDetail.getCount() > 100){
                        SpringUtils.getBean(RedisServices.class).removeKey(taskLockKey);
                        log.info("[handleTask] can not found task! remove cache! [task:{}]",taskNo );
                    }

                    return;
                }else{
                    // Only the first returned row supplies the status.
                    BusinessTaskEntity taskBusiness = dbList.iterator().next();
                    dbStatus = taskBusiness.getTaskStatus();
                }
            }else{
                if (taskInfo != null) {
                    dbStatus = taskInfo.getTaskState().getStatusName();
                }

                // When both managers hold the task, the robot auto task status wins because it is
                // assigned last.
                if (autoTaskInfo != null) {
                    dbStatus = autoTaskInfo.getTaskStatus();
                }
            }

            /** 任务状态未找到 **/
            if ((dbStatus == null) || (dbStatus.isEmpty())){
                return;
            }

            /** 如果状态变化则上传 **/
            if(!dbStatus.equalsIgnoreCase(currentStatus)){
                boolean uploadStatus = this.emitCommitWmsTaskStatusEvent(taskNo, dbStatus);

                if (uploadStatus){
                    /** 刷新上传次数 **/
                    statusDetail.setCount(statusDetail.getCount() + 1);
                    // After a successful report the new status is stored, so the same status is
                    // not reported again on the next pass.
                    statusDetail.setCurrentStatus(dbStatus);
                    String value = JSONObject.toJSONString(statusDetail);

                    /** 刷新上传次数 **/
                    SpringUtils.getBean(RedisServices.class).setValueByTimeOut(taskLockKey , value);

                    log.info("[handleTask] Upload status successful! [TaskNo:{}],[currentStatus:{}],[uploadCount:{}]",taskNo ,dbStatus , statusDetail.getCount() );


                    // 如果任务完成或取消则平台中数据不需要缓存
                    if (SvrTaskStatus.FINISHED.getStatusName().equalsIgnoreCase(dbStatus)
                            || SvrTaskStatus.CANCELLED.getStatusName().equalsIgnoreCase(dbStatus)){
                        // A finished or cancelled status ends tracking, and the record is deleted
                        // right after it is saved.
                        SpringUtils.getBean(RedisServices.class).removeKey(taskLockKey);
                    }
                }else{
                    /** 刷新上传次数 **/
                    statusDetail.setCount(statusDetail.getCount() + 1);
                    String value = JSONObject.toJSONString(statusDetail);

                    /** 刷新上传次数 **/
                    SpringUtils.getBean(RedisServices.class).setValueByTimeOut(taskLockKey , value);

                    /** 最大计数限定为10W **/
                    if (statusDetail.getCount() > 100000){
                        SpringUtils.getBean(RedisServices.class).removeKey(taskLockKey);
                        log.info("[handleTaskList] remove cache! [TaskNo:{}]",taskNo );
                    }
                }
            }


        } catch (Exception exception) {
            log.error("[handleTaskList] catch on Exception {}" ,exception.getMessage());
        }
    }


    /**
     * Returns true without calling the WMS for "none" and for numbers starting with "AUTO-" or
     * "manual-". Callers then treat these as reported: the cache entry is removed and the status
     * is stored. A null or empty number or an exception returns false, so the caller keeps the
     * task for a retry.
     */
    public boolean emitCommitWmsTaskStatusEvent(String taskNo , String status)
    {
        try {
            if (taskNo == null || taskNo.isEmpty()){
                return false;
            }

            if (taskNo.equals("none")){
                return true;
            }

            if (taskNo.startsWith("AUTO-")){
                return true;
            }

            if (taskNo.startsWith("manual-")){
                return true;
            }

            JSONObject eventObj = new JSONObject();
            eventObj.put("eventName","commitWmsTask");
            eventObj.put("taskNo",taskNo);
            eventObj.put("taskStatus",status);
            eventObj.put("pushType","AutoPush");
            // The result is whatever RequestToWms.commitTaskStatus reports for the event built
            // above, which has a fixed event name and push type.
            return this.wmsServer.commitTaskStatus(eventObj);
        } catch (Exception e) {
            log.error("[emitCommitWmsTaskStatusEvent] [taskNo:{}],[status:{}]catch on Exception {}" , taskNo , status , e.getMessage());
            return false;
        }
    }
}
