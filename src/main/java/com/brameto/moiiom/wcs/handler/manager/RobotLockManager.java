/*
 * Records which robot is bound to a task by storing a JSON copy of a VoTaskRobotStatusLock in
 * Redis under a per-robot key, so the key's presence marks the robot as busy. addRobotOnTaskLock
 * creates the binding while holding a Redisson lock that the no-argument checkRobotOnTaskLock scan
 * also takes. That scan walks every robot, finds the status of its bound task in the in-memory
 * task managers or else the task database, and releases the binding for finished, cancelled or
 * errored tasks. Each add or remove call also writes an "updateTime:" key for the robot.
 * removeRobotOnTaskLock keeps bindings younger than five seconds, while removeRobotNo deletes
 * unconditionally.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.DateUtils;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBusinessTask;
import com.brameto.moiiom.wcs.business.enums.SvrTaskStatus;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotAutoTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;
import com.brameto.moiiom.wcs.handler.manager.data.robotLock.VoTaskRobotStatusLock;

import java.util.List;

import javax.annotation.Resource;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RobotLockManager {
    private static final Logger log = LoggerFactory.getLogger(RobotLockManager.class);

    @Resource
    private RedissonClient redisson;
    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    /**
     * Name of the single Redisson lock taken by addRobotOnTaskLock and the reconciliation scan, so
     * a new binding cannot be written while the scan is running.
     */
    private static final String TASK_MANAGER_ROBOT_LOCK_KEY = "task_manager_robot_lock_key";

    private static String getRobotKey(String robotNo) {
        // Robot "R1" maps to the key "WCS_Robot_KEY:R1"; every read, write and delete in this
        // class goes through this format.
        return "WCS_Robot_KEY:" + robotNo;
    }

    /**
     * 检查车辆是否正在被调用
     *
     * @param robotNo 车辆编号
     */
    public boolean checkRobotOnTaskLock(String robotNo) {
        try {
            if (robotNo == null || robotNo.isEmpty()) {
                return false;
            }

            // hasKey can return a Boolean null, and Boolean.TRUE.equals turns that into false. Any
            // Redis exception is logged and also reported as not locked.
            return Boolean.TRUE.equals(redisTemplate.hasKey(getRobotKey(robotNo)));

        } catch (Exception e) {
            log.error("[RobotLockManager] catch on Exception:{}",e.getMessage());
            return false;
        }
    }

    public VoTaskRobotStatusLock getRobotOnTask(String robotNo){
        try {
            if (robotNo == null || robotNo.isEmpty()) {
                return null;
            }

            String driveNoKey = getRobotKey(robotNo);
            boolean exists = Boolean.TRUE.equals(redisTemplate.hasKey(driveNoKey));
            // Checking first means a missing key returns null without reaching the cast and parse.
            if (!exists) return null;

            // 1. 从 Redis 中获取原始值（此处是 String 类型）
            String robotValue = (String) redisTemplate.opsForValue().get(driveNoKey);

            // 2. 将 String 转换为 VoTaskRobotStatusLock 类型
            return JSONObject.parseObject(robotValue, VoTaskRobotStatusLock.class);

        } catch (Exception e){
            // A failed cast or parse ends here as null, so callers cannot tell an unreadable
            // binding from an absent one.
            log.error("[getRobotOnTask] catch on Exception:{}",e.getMessage());
        }

        return  null;
    }

    /**
     * 设置车辆被任务锁定
     *
     * @param robotNo 车辆编号
     */
    public boolean addRobotOnTaskLock(String robotNo, VoTaskRobotStatusLock taskStatusLock) {
        if (robotNo == null || robotNo.isEmpty()) return false;

        if (taskStatusLock==null) return false;

        // 加锁分布式锁
        RLock lock = redisson.getLock(TASK_MANAGER_ROBOT_LOCK_KEY);

        try {
            // lock() blocks until acquired, and the finally block releases it on both the
            // early-return and the success path.
            lock.lock();

            // 设置绑定时间，两种格式
            taskStatusLock.setBindTime(System.currentTimeMillis());
            taskStatusLock.setStrBindTime(DateUtils.getCurrentTime());

            String driveNoKey = getRobotKey(robotNo);
            // The update time is written on every call, including calls later rejected because the
            // robot is already bound.
            redisTemplate.opsForValue().set("updateTime:"+robotNo,DateUtils.getCurrentTime());

            boolean ret = Boolean.TRUE.equals(redisTemplate.hasKey(driveNoKey));
            // An existing binding is never overwritten; the check-then-set is atomic only against
            // other holders of the same Redisson lock.
            if (ret) return false;

            log.info("[RobotLockManager] add lock robot! [driveNo:{}],[TaskNo:{}]",
                    robotNo,
                    taskStatusLock.getTaskNo()
            );

            // Stored as a JSON string, which is what the String cast in getRobotOnTask expects.
            redisTemplate.opsForValue().set(driveNoKey, JSONObject.toJSONString(taskStatusLock));

            return true;

        } finally {
            lock.unlock();
        }


    }

    /**
     * 正常流程移除锁
     *
     * @param robotNo    车辆编号
     * @param removeType 移除来源
     */
    public void removeRobotOnTaskLock(String robotNo, String removeType) {

        if (robotNo == null || robotNo.isEmpty()) return;

        String driveNoKey = getRobotKey(robotNo);
        redisTemplate.opsForValue().set("updateTime:"+robotNo,DateUtils.getCurrentTime());

        boolean ret = Boolean.TRUE.equals(redisTemplate.hasKey(driveNoKey));
        if (ret) {
            // 获取当前车辆绑定的任务号
            VoTaskRobotStatusLock taskStatusLock = this.getRobotOnTask(robotNo);

            // An unparseable binding returns null here, so the key is left in Redis.
            if (taskStatusLock == null) return;

            // 当前实际车辆绑定的任务号
            String robotOnTask = taskStatusLock.getTaskNo();
            long bindTime = taskStatusLock.getBindTime();
            long delta = System.currentTimeMillis() - bindTime;
            // Five-second grace period. A binding made at t=1000 ms and removed at t=4000 gives
            // delta 3000, so the key stays. At t=7000 the delta is 6000 and the key is deleted.
            // The caller is not told which happened.
            if (delta > 5000) {
                log.info("[RobotLockManager] unlock robot! [driveNo:{}],[TaskNo:{}],[removeType:{}]",
                        robotNo,
                        robotOnTask,
                        removeType
                );
                // removeType is used only in the log line above.
                redisTemplate.delete(driveNoKey);
            }

        }
    }

    /**
     * 检查任务表是否和内存中各车辆绑定的任务信息对应
     */
    public void checkRobotOnTaskLock() {
        // 加锁分布式锁
        RLock lock = redisson.getLock(TASK_MANAGER_ROBOT_LOCK_KEY);
        try {
            lock.lock();
            // Collaborators are fetched by Spring lookup on each scan; the loop runs while the
            // Redisson lock is held, so the task-manager and database calls below extend the time
            // addRobotOnTaskLock waits.
            List<String> robotList = SpringUtils.getBean(RobotManager.class).getAllRobotNo();
            for (String robot : robotList) {
                VoTaskRobotStatusLock robotStatusLock = getRobotOnTask(robot);
                if (robotStatusLock == null) continue;

                // 当前实际车辆绑定的任务号
                String taskNo = robotStatusLock.getTaskNo();

                // 获取该任务当前的执行任务状态
                TaskInfo taskInfo = SpringUtils.getBean(AutomaticTaskManager.class).getTaskInfo(taskNo);
                // A task may be known to either manager, so both are queried and handled
                // independently below.
                RobotAutoTaskInfo autoTaskInfo = SpringUtils.getBean(RobotAutoTaskManager.class).getRobotAutoTaskInfoByTaskNo(taskNo);


                // 如果需要的当前任务状态实体为null，直接从数据库里面捞一下，以免这个任务在实际-完成-取消状态下却没解锁滴答车
                if (taskInfo == null && autoTaskInfo == null) {
                    // The database is consulted only when neither in-memory manager knows the
                    // task, and only the first returned row is used.
                    List<BusinessTaskEntity> entities = SpringUtils.getBean(DatabaseManagerByBusinessTask.class).queryTaskInfo(taskNo);

                    if (entities==null || entities.isEmpty()) continue;

                    BusinessTaskEntity currentTaskInfo = entities.iterator().next();
                    if (currentTaskInfo == null) continue;

                    // 任务的字符串格式状态
                    String taskStatus = currentTaskInfo.getTaskStatus();
                    // Here statuses are matched exactly against SvrTaskStatus names, whereas
                    // handleStatus matches TaskState names ignoring case.
                    if (SvrTaskStatus.FINISHED.getStatusName().equals(taskStatus)) {
                        // 已完成状态，解锁滴答车，并标明来源
                        this.removeRobotOnTaskLock(robot,"FinishedDelete");
                    }
                    if (SvrTaskStatus.CANCELLED.getStatusName().equals(taskStatus)) {
                        // 已取消状态，解锁滴答车，并标明来源
                        this.removeRobotOnTaskLock(robot, "CancelledDelete");
                    }

                    // Any other database status leaves the binding in place until a later scan.
                    continue;
                }

                // If both managers report a terminal status, removal runs twice; the second call
                // finds the key gone and only rewrites the update time.
                if (taskInfo != null) {
                    String statusName = taskInfo.getTaskState().getStatusName();
                    this.handleStatus(robot, statusName);
                }

                if (autoTaskInfo != null) {
                    String statusName = autoTaskInfo.getTaskStatus();
                    this.handleStatus(robot, statusName);
                }

            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Maps a task status to a removal with a source label. statusName must be non-null, and any
     * status other than finished, cancelled or error leaves the binding untouched.
     */
    private void handleStatus(String robot, String statusName) {
        if (statusName.equalsIgnoreCase(TaskState.FINISHED.getStatusName())) {
            // 已完成状态，解锁滴答车，并标明来源
            this.removeRobotOnTaskLock(robot, "FinishedDelete-handleStatus");
            return;
        }

        if (statusName.equalsIgnoreCase(TaskState.CANCELLED.getStatusName())) {
            // 已取消状态，解锁滴答车，并标明来源
            this.removeRobotOnTaskLock(robot, "CancelledDelete-handleStatus");
            return;
        }

        if (statusName.equalsIgnoreCase(TaskState.ERROR.getStatusName())) {
            this.removeRobotOnTaskLock(robot, "ErrorDelete-handleStatus");
        }
    }

    /**
     * Deletes the binding without the grace period or any task-status check; print is only logged.
     */
    public void removeRobotNo(String robotNo,String print) {
        if (robotNo == null || robotNo.isEmpty()) return;

        String driveNoKey = getRobotKey(robotNo);
        redisTemplate.opsForValue().set("updateTime:"+robotNo,DateUtils.getCurrentTime());

        boolean ret = Boolean.TRUE.equals(redisTemplate.hasKey(driveNoKey));
        if (ret) {
            log.info("[RobotLockManager] remove robot! [driveNo:{}],[print:{}]",
                    robotNo,
                    print
            );
            redisTemplate.delete(driveNoKey);
        }
    }
}
