/*
 * Handles operator commands for shuttle robots that arrive as JSON bodies, and answers each with
 * an AjaxResult that is either a success or an error carrying a readable message. The commands
 * are: set maintenance, send a move, charge, discharge or standby action, force-unlock, reset,
 * retry, resend the current step, cancel, and two batch commands that send idle robots home or to
 * charge. The handlers do their work under one Redisson distributed lock named by
 * ROBOT_MONITOR_LOCK_KEY, so these commands run one at a time on every process that shares the
 * same Redis. Inside the lock, a handler reads robot and task state from managers fetched through
 * SpringUtils. It builds a request object and passes it to SendRobotTaskManager or
 * RequestToShuttle, and only after a successful send does it update lock and task bookkeeping.
 */
package com.brameto.moiiom.wcs.handler.monitor;

import static com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_CHARGING;
import static com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_DISCHARGING;
import static com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_GET;
import static com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_MOVE;
import static com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_PUT;
import static com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_STANDBY;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByRobotInfoConfig;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.AutomaticTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotAutoTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotLockManager;
import com.brameto.moiiom.wcs.handler.manager.RobotManager;
import com.brameto.moiiom.wcs.handler.manager.SendRobotTaskManager;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotAutoTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;
import com.brameto.moiiom.wcs.handler.manager.data.robotLock.VoTaskRobotStatusLock;
import com.brameto.moiiom.wcs.handler.web.RequestToShuttle;
import com.brameto.moiiom.wcs.handler.web.data.CancelRobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.ResetRobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.RetryRobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.RobotTaskRq;
import com.brameto.moiiom.wcs.util.AutoTaskUtil;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A Spring component whose only injected field is the Redisson client. All other collaborators are
 * looked up on each call through SpringUtils.getBean.
 */
@Component
public class RobotActionMonitor {

    private static final Logger log = LoggerFactory.getLogger(RobotActionMonitor.class);

    @Resource
    private RedissonClient redisson;
    /**
     * Every handler uses this one lock name, so a long-running batch command makes single-robot
     * commands wait, or fail with the busy message once the wait limit runs out.
     */
    private static final String ROBOT_MONITOR_LOCK_KEY = "TASK_MANAGER_ROBOT_ACTION_LOCK";

    @PostConstruct
    private void init() {

    }

    /**
     * Persists the maintenance flag first and copies it onto the cached RobotInfo only if the
     * database update reports success. A failed update therefore leaves the in-memory flag
     * unchanged. onRobotAction reads this flag to bypass its busy check.
     */
    public AjaxResult onRobotMaintenance(JSONObject reqBody) {

        RLock lock = redisson.getLock(ROBOT_MONITOR_LOCK_KEY);
        try {
            // lock() waits with no time limit, unlike the other handlers, which give up after 60
            // seconds.
            lock.lock();

            String robotNo = reqBody.getString("robotNo");
            String maintenance = reqBody.getString("maintenance");
            // A missing or empty flag is rejected before the robot lookup, so no state is touched.
            if (maintenance == null || maintenance.isEmpty()) {
                String msg = "维护模式参数异常!";
                return AjaxResult.error(msg);
            }

            RobotInfo info = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotNo);
            if (info == null) {
                String msg = "找不到小车信息! [小车号:" + robotNo + "]";
                return AjaxResult.error(msg);
            }

            // Only the text "true", in any letter case, turns maintenance on. For example, "TRUE"
            // gives true, while "yes" or "1" gives false and so switches maintenance off.
            boolean isMaintenance = maintenance.equalsIgnoreCase("true");

            boolean ret = SpringUtils.getBean(DatabaseManagerByRobotInfoConfig.class).updateRobotMaintenance(robotNo, isMaintenance);
            if (!ret) {
                String msg = "更新维护模式失败! [小车号:" + robotNo + "]";
                return AjaxResult.error(msg);
            }

            // This runs only after the database write succeeded, so the cached object and the
            // stored value stay in step.
            info.setMaintenance(isMaintenance);

            return AjaxResult.success();

        } catch (Exception e) {
            log.error("[onRobotMaintenance] Catch On Exception:{}", e.getMessage());
            return AjaxResult.error(e.getMessage());

        } finally {
            // Runs on every exit path, including the early error returns inside the try.
            lock.unlock();
        }
    }

    /**
     * Rejects an empty destination before taking the lock. It then tags the body as a move and
     * delegates, so the move shares all of onRobotAction's checks and locking.
     */
    public AjaxResult onRobotMove(JSONObject reqBody) {

        String destNode = reqBody.getString("destNode");
        if (destNode == null || destNode.isEmpty()) {
            String msg = "目标点位不能为空!";
            return AjaxResult.error(msg);
        }

        // This adds to the caller's JSONObject and overwrites any actionType already in it.
        // Whatever type the caller sent, a move is sent.
        reqBody.put("actionType", AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_MOVE);
        return onRobotAction(reqBody);
    }

    /**
     * Sends one manual action to one robot. It rejects unknown action types and robots that
     * already hold a task lock, then sends a task from the robot's current position to the
     * destination. On success it registers that task as an automatic task of the same type.
     */
    public AjaxResult onRobotAction(JSONObject reqBody) {

        RLock lock = redisson.getLock(ROBOT_MONITOR_LOCK_KEY);
        try {
            // Waits up to 60 seconds for the lock. Redisson releases the lock on its own 40
            // seconds after it is taken, even if this method is still running. The finally block
            // checks isHeldByCurrentThread so it does not unlock a lock this thread never got or
            // already lost.
            if (!lock.tryLock(60, 40, TimeUnit.SECONDS)) {
                return AjaxResult.error("系统繁忙,请稍后重试!");
            }

            String robotNo = reqBody.getString("robotNo");
            RobotInfo info = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotNo);
            if (info == null) {
                String msg = "找不到小车信息! [小车号:" + robotNo + "]";
                return AjaxResult.error(msg);
            }

            // getInteger returns an Integer, and unboxing it to int throws NullPointerException
            // when actionType is absent. The catch below turns that into an error result.
            int actionType = reqBody.getInteger("actionType");
            // Only these four types are accepted here. GET and PUT are not, so item pickup and
            // drop-off cannot be started through this handler.
            if (actionType != SHUTTLE_TASK_TYPE_CHARGING
                    && actionType != SHUTTLE_TASK_TYPE_DISCHARGING
                    && actionType != SHUTTLE_TASK_TYPE_MOVE
                    && actionType != SHUTTLE_TASK_TYPE_STANDBY) {
                String msg = "动作类型未知! [小车号:" + robotNo + "]," + "[类型: " + actionType + "]";
                return AjaxResult.error(msg);
            }

            String startNode = info.getRobotPosition();

            // With no destination, the start and destination are both the current position, so the
            // task begins and ends at the same node.
            String destNode = reqBody.getString("destNode");
            if (destNode == null || destNode.isEmpty()) {
                destNode = info.getRobotPosition();
            }

            String robotName = info.getRobotName();
            boolean infoMaintenance = info.isMaintenance();

            // The busy check is skipped for a robot in maintenance. Otherwise any existing task
            // lock rejects the request. The task number in the message stays empty when no lock
            // record is found by robotNo.
            boolean flag = SpringUtils.getBean(RobotLockManager.class).checkRobotOnTaskLock(robotName);
            if (flag && !infoMaintenance) {

                String taskNo = "";

                VoTaskRobotStatusLock robotStatusLock = SpringUtils.getBean(RobotLockManager.class).getRobotOnTask(robotNo);
                if (robotStatusLock != null) {
                    taskNo = robotStatusLock.getTaskNo();
                }

                String msg = "当前小车已有任务正在运行! [小车号:" + robotNo + "]," + "[任务: " + taskNo + "]";
                return AjaxResult.error(msg);
            }

            // 封装任务
            String taskNoKey = "";

            // The constructor takes the destination first and the start second, the same order
            // used by every other RobotTaskRq built in this class.
            RobotTaskRq taskRq = new RobotTaskRq(destNode, startNode);
            taskRq.setRobotName(robotNo);

            // For each of the four accepted types, autoTaskType ends up equal to actionType, and
            // taskNoKey becomes both the description and part of the task number. For example, a
            // MOVE gives the key "Move".
            int autoTaskType = 0;
            if (actionType == SHUTTLE_TASK_TYPE_CHARGING) {
                taskNoKey = "Charging";
                autoTaskType = SHUTTLE_TASK_TYPE_CHARGING;
            }
            if (actionType == SHUTTLE_TASK_TYPE_DISCHARGING) {
                taskNoKey = "Discharging";
                autoTaskType = SHUTTLE_TASK_TYPE_DISCHARGING;
            }
            if (actionType == SHUTTLE_TASK_TYPE_MOVE) {
                taskNoKey = "Move";
                autoTaskType = SHUTTLE_TASK_TYPE_MOVE;
            }
            if (actionType == SHUTTLE_TASK_TYPE_STANDBY) {
                taskNoKey = "Standby";
                autoTaskType = SHUTTLE_TASK_TYPE_STANDBY;
            }

            taskRq.setTaskType(actionType);
            // The task number is generated from the robot name, the action key and the
            // destination. Sending the same action to the same node may therefore give a similar
            // number.
            taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, destNode));
            taskRq.setActionNodeName(destNode);
            taskRq.setTaskDesc(taskNoKey);

            // The lock is added and the task saved only after the send succeeds, so a rejected
            // send leaves no lock behind and the robot can take the next request.
            boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendTask(taskRq);
            if (ret) {
                SpringUtils.getBean(RobotAutoTaskManager.class).addLockAndSaveTask(taskRq, autoTaskType);
                return AjaxResult.success();
            }

            // The detail comes from taskRq.getMsg() as it stands after sendTask returns.
            String msg = "任务发送失败! [小车号:" + robotNo + "]," + "[信息: " + taskRq.getMsg() + "]";
            return AjaxResult.error(msg);

        } catch (Exception e) {
            // The log tag names onRobotMove because the move handler also ends up here.
            log.error("[onRobotMove] Catch On Exception:{}", e.getMessage());
            return AjaxResult.error(e.getMessage());

        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Force-clears a robot in a fixed order. First the shuttle must accept a cancel command. Then
     * the local running task is marked CANCELLED, the automatic task lock is removed, the cached
     * task is dropped and the robot's task lock is released. If the shuttle refuses, none of the
     * local state is changed.
     */
    public AjaxResult onRobotUnlock(JSONObject reqBody) {

        RLock lock = redisson.getLock(ROBOT_MONITOR_LOCK_KEY);
        try {
            if (!lock.tryLock(60, 40, TimeUnit.SECONDS)) {
                return AjaxResult.error("系统繁忙,请稍后重试!");
            }

            String robotNo = reqBody.getString("robotNo");
            if (robotNo == null || robotNo.isEmpty()) {
                String msg = "[强制解锁]小车号不能为空!";
                return AjaxResult.error(msg);
            }

            RobotInfo info = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotNo);
            if (info == null) {
                String msg = "[强制解锁]找不到小车信息! [小车号:" + robotNo + "]";
                return AjaxResult.error(msg);
            }

            // 1.发送取消任务指令
            CancelRobotInfoRq infoRq = new CancelRobotInfoRq();
            infoRq.setRobotName(robotNo);

            // Cancelling on the device comes first, so local state is only cleared once the robot
            // itself has stopped accepting the old task.
            boolean ret = SpringUtils.getBean(RequestToShuttle.class).commitCancelTaskShuttle(infoRq);
            if (!ret) {
                String msg = "[强制解锁]小车解锁失败! [小车号:" + robotNo + "],[信息: " + infoRq.getMsg() + "]";
                return AjaxResult.error(msg);
            }

            // 2.取消正在运行的任务
            TaskInfo runningTask = SpringUtils.getBean(AutomaticTaskManager.class).getTaskInfoByRobot(robotNo);
            if (runningTask != null) {
                String msg = "[onRobotUnlock] Cancelled TaskInfo! [robot:" + robotNo + "],[TaskNo: " + runningTask.getTaskNo() + "]";
                log.info(msg);
                // Only the state on the returned TaskInfo object is changed here. No save call
                // follows in this method.
                runningTask.setTaskState(TaskState.CANCELLED);
            }

            // 3.取消自动创建的任务
            RobotAutoTaskInfo autoTaskInfo = SpringUtils.getBean(RobotAutoTaskManager.class).getRobotAutoTaskInfo(robotNo);
            if (autoTaskInfo != null) {
                String msg = "[onRobotUnlock] un Auto TaskInfo! [robot:" + robotNo + "],[TaskNo: " + autoTaskInfo.getTaskNo() + "]";
                log.info(msg);
                SpringUtils.getBean(RobotAutoTaskManager.class).removeRobotAutoTaskLock(robotNo);
            }

            // These two calls run even when neither a running nor an automatic task was found, so
            // any leftover cache entry or robot lock is cleared anyway.
            SpringUtils.getBean(SendRobotTaskManager.class).removeCacheTaskInfo(robotNo);
            SpringUtils.getBean(RobotLockManager.class).removeRobotNo(robotNo, "unLockBingWmsTask");
            return AjaxResult.success();

        } catch (Exception e) {
            log.error("[onRobotUnlock] Catch On Exception:{}", e.getMessage());
            return AjaxResult.error(e.getMessage());

        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Sends a reset command for a known robot and changes no local task or lock state. An empty
     * robot number is caught only because its lookup finds no RobotInfo.
     */
    public AjaxResult onRobotRestoreState(JSONObject reqBody) {

        RLock lock = redisson.getLock(ROBOT_MONITOR_LOCK_KEY);
        try {
            if (!lock.tryLock(60, 40, TimeUnit.SECONDS)) {
                return AjaxResult.error("系统繁忙,请稍后重试!");
            }

            String robotNo = reqBody.getString("robotNo");
            RobotInfo info = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotNo);

            if (info == null) {
                String msg = "找不到小车! [小车号:" + robotNo + "]";
                return AjaxResult.error(msg);
            }

            ResetRobotInfoRq infoRq = new ResetRobotInfoRq();
            infoRq.setRobotName(robotNo);

            boolean ret = SpringUtils.getBean(RequestToShuttle.class).commitResetRobotShuttle(infoRq);
            if (!ret) {
                String msg = "小车初始化失败! [小车号:" + robotNo + "],[错误信息: " + infoRq.getMsg() + "]";
                return AjaxResult.error(msg);
            }

            return AjaxResult.success();

        } catch (Exception e) {
            log.error("[onRobotRestoreState] Catch On Exception:{}", e.getMessage());
            return AjaxResult.error(e.getMessage());

        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Forwards a retry command for the robot number. It checks only that the number is non-empty
     * and does not look the robot up in RobotManager.
     */
    public AjaxResult onRobotRetry(JSONObject reqBody) {

        RLock lock = redisson.getLock(ROBOT_MONITOR_LOCK_KEY);
        try {
            if (!lock.tryLock(60, 40, TimeUnit.SECONDS)) {
                return AjaxResult.error("系统繁忙,请稍后重试!");
            }

            String robotNo = reqBody.getString("robotNo");
            if (robotNo == null || robotNo.isEmpty()) {
                String msg = "小车号不能为空!";
                return AjaxResult.error(msg);
            }

            RetryRobotInfoRq infoRq = new RetryRobotInfoRq();
            infoRq.setRobotName(robotNo);

            boolean ret = SpringUtils.getBean(RequestToShuttle.class).commitRetryTaskShuttle(infoRq);
            if (!ret) {
                String msg = "信息发送失败! [小车号:" + robotNo + "],[信息: " + infoRq.getMsg() + "]";
                return AjaxResult.error(msg);
            }

            return AjaxResult.success();

        } catch (Exception e) {
            log.error("[onRobotRetry] Catch On Exception:{}", e.getMessage());
            return AjaxResult.error(e.getMessage());

        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Resends the robot's current step from its present position, reusing the existing task
     * number. Neither resend path calls addLockAndSaveTask.
     */
    public AjaxResult onRobotReSend(JSONObject reqBody) {

        RLock lock = redisson.getLock(ROBOT_MONITOR_LOCK_KEY);
        try {
            if (!lock.tryLock(60, 40, TimeUnit.SECONDS)) {
                return AjaxResult.error("系统繁忙,请稍后重试!");
            }

            String robotNo = reqBody.getString("robotNo");
            if (robotNo == null || robotNo.isEmpty()) {
                String msg = "小车号不能为空!";
                return AjaxResult.error(msg);
            }

            RobotInfo robotInfo = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotNo);
            if (robotInfo == null) {
                String msg = "找不到小车! [小车号:" + robotNo + "]";
                return AjaxResult.error(msg);
            }

            TaskInfo runningTask = SpringUtils.getBean(AutomaticTaskManager.class).getTaskInfoByRobot(robotNo);
            // With no running TaskInfo, the stored automatic task is resent unchanged in type,
            // number and destination. A robot with neither kind of task is rejected.
            if (runningTask == null) {

                RobotAutoTaskInfo autoTaskInfo = SpringUtils.getBean(RobotAutoTaskManager.class).getRobotAutoTaskInfo(robotNo);
                if (autoTaskInfo == null) {
                    String msg = "找不到小车任务! [小车号:" + robotNo + "]";
                    return AjaxResult.error(msg);
                }

                // 正在跑自动任务
                String startNode = SpringUtils.getBean(RobotManager.class).getRobotInfoPosition(robotNo);
                RobotTaskRq taskRq = new RobotTaskRq(autoTaskInfo.getDestNode(), startNode);
                taskRq.setRobotName(robotNo);
                taskRq.setTaskType(autoTaskInfo.getAutoTaskType());
                taskRq.setTaskNo(autoTaskInfo.getTaskNo());
                taskRq.setActionNodeName(autoTaskInfo.getDestNode());
                // The description here is the task number, not a key word such as "Move".
                taskRq.setTaskDesc(autoTaskInfo.getTaskNo());

                boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendAutoTask(taskRq);
                if (ret) {
                    return AjaxResult.success();
                }

                String msg = "自动任务发送失败! [小车号:" + robotNo + "],[信息: " + taskRq.getMsg() + "]";
                return AjaxResult.error(msg);
            }

            // The packet flag picks the step to redo. For example, take a robot at node A on a
            // task from B to C. Without a packet it gets a GET from A to B; with a packet it gets
            // a PUT from A to C.
            boolean infoHasPacket = robotInfo.isHasPacket();
            if (!infoHasPacket) {

                // 执行任务的重发方式
                String startNode = SpringUtils.getBean(RobotManager.class).getRobotInfoPosition(robotNo);
                RobotTaskRq taskRqGet = new RobotTaskRq(runningTask.getStartNode(), startNode);
                taskRqGet.setRobotName(robotNo);
                taskRqGet.setTaskType(SHUTTLE_TASK_TYPE_GET);
                taskRqGet.setTaskNo(runningTask.getTaskNo());
                taskRqGet.setActionNodeName(runningTask.getStartNode());
                taskRqGet.setTaskDesc("get");

                boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendTask(taskRqGet);
                if (!ret) {
                    String msg = "取货任务发送失败! [小车号:" + robotNo + "],[信息: " + taskRqGet.getMsg() + "]";
                    return AjaxResult.error(msg);
                }

            } else {

                String startNode = SpringUtils.getBean(RobotManager.class).getRobotInfoPosition(robotNo);
                RobotTaskRq taskRqPut = new RobotTaskRq(runningTask.getDestNode(), startNode);
                taskRqPut.setRobotName(robotNo);
                taskRqPut.setTaskType(SHUTTLE_TASK_TYPE_PUT);
                taskRqPut.setTaskNo(runningTask.getTaskNo());
                taskRqPut.setActionNodeName(runningTask.getDestNode());
                taskRqPut.setTaskDesc("put");

                boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendTask(taskRqPut);
                if (!ret) {
                    String msg = "放货任务发送失败! [小车号:" + robotNo + "],[信息: " + taskRqPut.getMsg() + "]";
                    return AjaxResult.error(msg);
                }
            }

            return AjaxResult.success();

        } catch (Exception e) {
            log.error("[onRobotReSend] Catch On Exception:{}", e.getMessage());
            return AjaxResult.error(e.getMessage());

        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Sends only a cancel command to the shuttle. Unlike onRobotUnlock, it leaves the running task
     * state, the automatic task lock, the cached task and the robot lock untouched.
     */
    public AjaxResult onRobotTaskCancel(JSONObject reqBody) {

        RLock lock = redisson.getLock(ROBOT_MONITOR_LOCK_KEY);
        try {
            if (!lock.tryLock(60, 40, TimeUnit.SECONDS)) {
                return AjaxResult.error("系统繁忙,请稍后重试!");
            }

            String robotNo = reqBody.getString("robotNo");
            if (robotNo == null || robotNo.isEmpty()) {
                String msg = "小车号不能为空!";
                return AjaxResult.error(msg);
            }

            CancelRobotInfoRq infoRq = new CancelRobotInfoRq();
            infoRq.setRobotName(robotNo);

            boolean ret = SpringUtils.getBean(RequestToShuttle.class).commitCancelTaskShuttle(infoRq);
            if (!ret) {
                String msg = "任务取消失败! [小车号:" + robotNo + "],[信息: " + infoRq.getMsg() + "]";
                return AjaxResult.error(msg);
            }

            return AjaxResult.success();

        } catch (Exception e) {
            log.error("[onRobotCancel] Catch On Exception:{}", e.getMessage());
            return AjaxResult.error(e.getMessage());

        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Sends a MOVE to its homing position for each idle robot, but only when the run mode is
     * "normal", in any letter case. A robot with no homing position, or one already there, counts
     * as an error. The loop then moves on, and all problems are reported together at the end.
     */
    public AjaxResult onAllRobotHoming(JSONObject reqBody) {

        RLock lock = redisson.getLock(ROBOT_MONITOR_LOCK_KEY);
        try {
            if (!lock.tryLock(60, 40, TimeUnit.SECONDS)) {
                return AjaxResult.error("系统繁忙,请稍后重试!");
            }

            int errorNum = 0;
            StringBuilder msg = new StringBuilder();

            String runMode = SpringUtils.getBean(BasicConfigManger.class).getRun_mode();
            boolean isNormal = runMode.equalsIgnoreCase("normal");
            boolean isWait = runMode.equalsIgnoreCase("wait");
            boolean isOut = runMode.equalsIgnoreCase("out");

            // Any mode other than normal is refused. The message names the wait or out mode, or
            // reports the mode as unknown.
            if (!isNormal) {
                // 当前模式不允许一键归位
                msg.append("当前非正常模式,不允许小车归位!");
                if (isWait) {
                    msg.append("信息:当前为等包模式!");
                } else if (isOut) {
                    msg.append("信息:当前为出库模式!");
                } else {
                    msg.append("信息:当前模式未知!");
                }
                return AjaxResult.error(msg.toString());
            }

            // One robot's problem does not stop the others. For example, with three idle robots of
            // which one is already home, two moves are sent, yet an error listing the home robot
            // is still returned.
            List<RobotInfo> allIdleRobotInfo = SpringUtils.getBean(RobotManager.class).getAllIdleRobotInfo();
            for (RobotInfo info : allIdleRobotInfo) {

                String robotName = info.getRobotName();
                String robotPosition = info.getRobotPosition();

                String homingPosition = info.getHomingPosition();
                if (homingPosition == null || homingPosition.isEmpty()) {
                    errorNum++;
                    msg.append(" [小车号:").append(robotName).append("],[信息: ").append("找不到归位位置!").append("];");
                    continue;
                }

                // Positions are compared ignoring letter case, so "a01" and "A01" count as the
                // same node.
                if (robotPosition.equalsIgnoreCase(homingPosition)) {
                    errorNum++;
                    msg.append(" [小车号:").append(robotName).append("],[信息: ").append("小车已经归位!").append("];");
                    continue;
                }

                String startNode = info.getRobotPosition();
                String taskNoKey = "Move";

                RobotTaskRq taskRq = new RobotTaskRq(homingPosition, startNode);
                taskRq.setRobotName(robotName);
                taskRq.setTaskType(SHUTTLE_TASK_TYPE_MOVE);
                taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, homingPosition));
                taskRq.setActionNodeName(homingPosition);
                taskRq.setTaskDesc(taskNoKey);

                // This uses sendAutoTask and makes no addLockAndSaveTask call, unlike
                // onRobotAction.
                boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendAutoTask(taskRq);
                if (!ret) {
                    errorNum++;
                    msg.append(" [小车号:").append(robotName).append("],[信息: ").append(taskRq.getMsg()).append("];");
                }
            }

            // errorNum counts skipped robots as well as failed sends. Any non-zero count returns
            // an error even though the other robots' moves were already sent.
            if (errorNum != 0) {
                String errorInfo = "小车一键归位失败!" + msg;
                return AjaxResult.error(errorInfo);
            }

        } catch (Exception e) {
            log.error("[onAllRobotHoming] Catch On Exception:{}", e.getMessage());
            return AjaxResult.error(e.getMessage());

        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        // Reached after the finally block has released the lock, when the mode was normal and no
        // robot was counted as an error.
        return AjaxResult.success();
    }

    /**
     * Keeps the number of charging robots within the configured station count. It counts robots
     * already charging, works out the free slots, and sends charging tasks to idle robots in order
     * of lowest battery until the slots are filled.
     */
    public AjaxResult onAllRobotCharging(JSONObject reqBody) {

        RLock lock = redisson.getLock(ROBOT_MONITOR_LOCK_KEY);
        try {
            if (!lock.tryLock(60, 40, TimeUnit.SECONDS)) {
                return AjaxResult.error("系统繁忙,请稍后重试!");
            }

            // 充电站数量
            int currentValue = SpringUtils.getBean(BasicConfigManger.class).getCharging_station_number();

            int currentCharge = 0;
            List<String> robotList = SpringUtils.getBean(RobotManager.class).getAllRobotNo();

            // 计算自动充电车辆数量
            for (String robotName : robotList) {
                // The continue makes sure a robot with a charging automatic task is counted once,
                // even if its device status would also match below.
                RobotAutoTaskInfo autoTaskInfo = SpringUtils.getBean(RobotAutoTaskManager.class).getRobotAutoTaskInfo(robotName);
                if (autoTaskInfo != null) {
                    int autoTaskType = autoTaskInfo.getAutoTaskType();
                    if (autoTaskType == SHUTTLE_TASK_TYPE_CHARGING) {
                        currentCharge++;
                        continue;
                    }
                }

                RobotInfo info = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotName);
                if (info != null) {
                    // 设备状态 13 或 5 计入充电车辆
                    int rdsStatus = info.getRgvDevStatus();
                    // Robots whose device status is one of these two values also count toward the
                    // limit, even without an automatic charging task.
                    if (rdsStatus == 13 || rdsStatus == 5) {
                        currentCharge++;
                    }
                }
            }

            // For example, with 4 stations and 4 robots counted, the request is refused before any
            // robot is looked at.
            if (currentCharge >= currentValue) {
                String errorInfo = "小车一键充电失败!自动充电车车辆已达上限!";
                return AjaxResult.error(errorInfo);
            }

            // For example, 4 stations with 1 robot counted gives 3 slots.
            int spanNumber = currentValue - currentCharge;
            if (spanNumber <= 0) {
                String errorInfo = "小车一键充电失败!当前没有允许充电的车辆!";
                return AjaxResult.error(errorInfo);
            }

            List<RobotInfo> allIdleRobotInfo = SpringUtils.getBean(RobotManager.class).getAllIdleRobotInfo();
            if (allIdleRobotInfo.isEmpty()) {
                String errorInfo = "小车一键充电失败!当前无空闲车辆!";
                return AjaxResult.error(errorInfo);
            }

            // The returned list is sorted in place, with the lowest battery first, so the emptiest
            // robots get the free slots.
            allIdleRobotInfo.sort(Comparator.comparingLong(RobotInfo::getBatteryLevel));

            // handleNum starts at 1 and goes up only after a successful send, so a failed send
            // does not use a slot. For example, with 3 slots and five idle robots where the second
            // send fails, robots 1, 3 and 4 are sent and robot 5 is skipped.
            int handleNum = 1;
            for (RobotInfo info : allIdleRobotInfo) {
                if (handleNum <= spanNumber) {

                    String robotName = info.getRobotName();
                    String robotPosition = info.getRobotPosition();
                    String taskNoKey = "Charging";

                    // Both the start and the destination are the robot's current position. The
                    // CHARGING task type alone marks the request as a charge.
                    RobotTaskRq taskRq = new RobotTaskRq(robotPosition, robotPosition);
                    taskRq.setRobotName(robotName);
                    taskRq.setTaskType(SHUTTLE_TASK_TYPE_CHARGING);
                    taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, robotPosition));
                    taskRq.setActionNodeName(robotPosition);
                    taskRq.setTaskDesc(taskNoKey);

                    boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendAutoTask(taskRq);
                    if (ret) {
                        handleNum++;
                        // The task is registered as a charging automatic task, the same kind the
                        // counting loop above looks for through getRobotAutoTaskInfo.
                        SpringUtils.getBean(RobotAutoTaskManager.class).addLockAndSaveTask(taskRq, SHUTTLE_TASK_TYPE_CHARGING);
                    }
                }
            }

        } catch (Exception e) {
            log.error("[onAllRobotCharging] Catch On Exception:{}", e.getMessage());
            return AjaxResult.error(e.getMessage());
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        // Failed sends inside the loop add nothing to the result, so success is returned even when
        // fewer robots than the free slots were sent.
        return AjaxResult.success();
    }
}
