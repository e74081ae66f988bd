/*
 * Keeps an in-memory map of shuttle robot states and turns those states into automatic tasks.
 * renewRobotInfo pulls each robot's report from the shuttle service through RequestToShuttle,
 * creates missing entries, overwrites their fields and marks robots with a zero or stale heartbeat
 * as UNDEFINED. The query methods filter that map into name-sorted lists of usable or idle robots,
 * judged by status, device status, maintenance flag, idle time and the battery alarm threshold.
 * checkRobotStatusHandle walks every robot and, for each one without a task or task lock, builds
 * at most one automatic task (charging, discharging, move home or standby move), sends it and
 * records an auto-task lock when the send succeeds. Refresh and dispatch each run under their own
 * Redisson distributed lock.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.DateUtils;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.common.AutomaticDefines;
import com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.enums.RobotState;
import com.brameto.moiiom.wcs.handler.chooseRules.RobotChooseManagerByMixedNew;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;
import com.brameto.moiiom.wcs.handler.web.RequestToShuttle;
import com.brameto.moiiom.wcs.handler.web.data.RobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.RobotTaskRq;
import com.brameto.moiiom.wcs.util.AutoTaskUtil;
import com.brameto.moiiom.wcs.util.BusinessTaskUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring singleton; many calls reach this class through SpringUtils.getBean(RobotManager.class)
 * instead of this, so they go through the container's bean for the class.
 */
@Component
public class RobotManager {
    private static final Logger log = LoggerFactory.getLogger(RobotManager.class);

    /**
     * Fallback used when the property is not injected; discharging is requested only at or above
     * this level, e.g. with 95 a robot at 95 qualifies and one at 94 does not.
     */
    private int batteryHighLevel = 95;   //高电量百分比
    /**
     * Fallback for the charging threshold, replaced in init when the matching property is
     * non-null.
     */
    private int batteryLowLevel = 40;    //低电量百分比
    /**
     * A battery level at or below this excludes a robot from the normal and idle lists; with 20, a
     * robot at 20 is dropped and one at 21 kept.
     */
    private int batteryAlarmLevel = 20;  //低电量告警百分比

    /**
     * Raw injected values; only init reads them, and the getters return the resolved int fields
     * instead.
     */
    @Value("${shuttle.robot_battery_high_level}")
    private Integer robot_battery_high_level;
    @Value("${shuttle.robot_battery_low_level}")
    private Integer robot_battery_low_level;
    @Value("${shuttle.robot_battery_alarm_level}")
    private Integer robot_battery_alarm_level;

    @Resource
    private RedissonClient redisson;
    /**
     * Redis lock name that serialises renewRobotInfo across every process sharing the same Redis,
     * so only one refresh runs at a time.
     */
    private static final String ROBOT_RENEW_LOCK_KEY = "ROBOT_RENEW_LOCK";

    /**
     * Robot state keyed by robot name as reported by the shuttle service; this class adds entries
     * but never removes them, and renewRobotInfo mutates the stored RobotInfo objects in place
     * while other threads read them.
     */
    private final ConcurrentHashMap<String, RobotInfo> robotDict = new ConcurrentHashMap<>();

    /**
     * Runs once after injection: thresholds are resolved first, then the map is filled by a first
     * refresh; if the refresh lock is not obtained within its wait time, the map stays empty until
     * the next refresh call.
     */
    @PostConstruct
    private void init()
    {
        log.info("RobotMonitor init");

        if (robot_battery_high_level != null) { batteryHighLevel = robot_battery_high_level; }
        if (robot_battery_low_level != null) { batteryLowLevel = robot_battery_low_level; }
        if (robot_battery_alarm_level != null) { batteryAlarmLevel = robot_battery_alarm_level; }

        SpringUtils.getBean(RobotManager.class).renewRobotInfo();
    }

    //根据小车编号获取小车信息
    public RobotInfo getRobotInfo(String robotNo)
    {
        // Null or empty numbers return null before reaching the map, whose get would throw on a
        // null key.
        if (robotNo == null || robotNo.isEmpty()) { return null; }

        return robotDict.get(robotNo);
    }

    //根据小车编号获取小车位置
    public String getRobotInfoPosition(String robotNo)
    {
        if (robotNo == null || robotNo.isEmpty()) { return null; }

        if (robotDict.containsKey(robotNo))
        {
            return robotDict.get(robotNo).getRobotPosition();
        }

        return null;
    }

    /**
     * Answers whether any robot already stands on the given position, compared case-insensitively.
     * It also returns true for a null or empty position and on any exception, so callers treat
     * those cases as occupied and do not send a robot there.
     */
    private boolean checkAllRobotNoByPosition(String standbyPosition)
    {
        boolean ret = false;
        try
        {
            if (standbyPosition == null || standbyPosition.isEmpty()) { return true; }

            List<String> robotList = SpringUtils.getBean(RobotManager.class).getAllRobotNo();
            for (String robotNo : robotList)
            {
                RobotInfo info = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotNo);
                if (info == null) { continue; }

                String robotPosition = info.getRobotPosition();
                if (standbyPosition.equalsIgnoreCase(robotPosition)) { return true; }
            }
        }
        catch (Exception e)
        {
            log.error("[getAllRobotNoByPosition] Catch On Exception:{}", e.getMessage());
            return true;
        }
        return ret;
    }

    public void addRobotInfo(String robotNo, RobotInfo info)
    {
        // A null info is not filtered here; ConcurrentHashMap.put throws on a null value, and an
        // existing entry for the same number is replaced.
        if (robotNo == null || robotNo.isEmpty())
        {
            return;
        }

        robotDict.put(robotNo, info);
    }

    //获取指定层的空闲小车
    public List<RobotInfo> getAllIdleRobotInfoByLayer(int layer)
    {
        List<RobotInfo> idleList = new ArrayList<>();
        // Layer filtering runs on the already filtered idle list, so every idle rule applies
        // before the layer is compared.
        List<RobotInfo> infos = getAllIdleRobotInfo();
        for (RobotInfo info : infos)
        {
            if (info.getRobotLayer() == layer)
            {
                idleList.add(info);
            }
        }

        Comparator<RobotInfo> comparator
                = Comparator.comparing(RobotInfo::getRobotName);
        idleList.sort(comparator);
        return idleList;
    }

    public List<String> getAllRobotNo()
    {
        // Returns a sorted snapshot of the keys, so callers iterate in name order and are
        // unaffected by robots added meanwhile.
        List<String> list = new ArrayList<>(robotDict.keySet());
        Collections.sort(list);

        return list;
    }

    /**
     * 筛选有效的小车
     * 不包含故障、在充电任务的小车
     */
    public List<RobotInfo> getAllNormalRobotInfo()
    {
        List<RobotInfo> robotInfoList = new ArrayList<>();
        try
        {
            for(RobotInfo info : robotDict.values())
            {
                String robotStatus = info.getRobotStatus();
                String robotUndefined = RobotState.UNDEFINED.getStatusName();
                String robotMaintenance = RobotState.ROBOT_MAINTENANCE.getStatusName();
                String robotCharge = RobotState.ROBOT_CHARGE.getStatusName();
                // A null status or one matching UNDEFINED, maintenance or charge
                // (case-insensitive) removes the robot, so robots whose heartbeat went stale in
                // renewRobotInfo are never listed.
                if (robotStatus == null
                        || robotStatus.equalsIgnoreCase(robotUndefined)
                        || robotStatus.equalsIgnoreCase(robotMaintenance)
                        || robotStatus.equalsIgnoreCase(robotCharge)) { continue; }
                boolean isMaintenance = info.isMaintenance();
                if(isMaintenance) { continue; }
                int batteryLevel = info.getBatteryLevel();
                // Compared with <=, so a robot exactly at the alarm level is excluded.
                if (batteryLevel <= SpringUtils.getBean(RobotManager.class).getBatteryAlarmLevel()) { continue; }
                robotInfoList.add(info);
            }
            Comparator<RobotInfo> comparator = Comparator.comparing(RobotInfo::getRobotName);
            robotInfoList.sort(comparator);
        }
        catch (Exception e)
        {
            log.error("[getAllNormalRobotInfo] Catch On Exception:{}", e.getMessage());
            // Any failure yields an empty list rather than a partial one.
            return new ArrayList<>();
        }
        return robotInfoList;
    }

    /**
     * A robot is idle only if it has a non-null task number that is empty or "none", no task lock,
     * a usable status, device status 3, no maintenance flag, a parseable idle time old enough,
     * battery above the alarm level, and the stand-by status; the list is sorted by name and any
     * exception returns an empty list.
     */
    public List<RobotInfo> getAllIdleRobotInfo()
    {
        List<RobotInfo> idleInfoList = new ArrayList<>();

        try
        {
            for(RobotInfo info : robotDict.values())
            {
                String taskNo = info.getRobotTaskNo();
                // A null task number is treated as unknown and excluded, while an empty one or
                // "none" later counts as having no task.
                if(taskNo == null)
                {
                    continue;
                }

                String robotNo = info.getRobotName();
                //过滤处于任务锁定的小车
                boolean flag = SpringUtils.getBean(RobotLockManager.class).checkRobotOnTaskLock(robotNo);
                if(flag)
                {
                    continue;
                }

                String robotStatus = info.getRobotStatus();
                String robotUndefined = RobotState.UNDEFINED.getStatusName();
                String robotMaintenance = RobotState.ROBOT_MAINTENANCE.getStatusName();
                String robotCharge = RobotState.ROBOT_CHARGE.getStatusName();
                if (robotStatus == null
                        || robotStatus.equalsIgnoreCase(robotUndefined)
                        || robotStatus.equalsIgnoreCase(robotMaintenance)
                        || robotStatus.equalsIgnoreCase(robotCharge)) { continue; }

                Integer rgvDevStatus = info.getRgvDevStatus();
                // Only device status 3 passes; null is rejected before the comparison can unbox
                // it.
                if(rgvDevStatus == null || rgvDevStatus !=3 ) { continue; }
                boolean isMaintenance = info.isMaintenance();
                if(isMaintenance) { continue; }

                //闲置时间不足2秒的小车不参与筛选
                String strIdleTime = info.getIdleTime();
                Date idleTime = DateUtils.parseDate(strIdleTime);
                // An unparseable idle time excludes the robot instead of treating it as idle.
                if(idleTime == null) { continue; }
                // Age of the idle state in milliseconds; a robot idle since 1500 ms ago gives a
                // delta of 1500, which is then compared with the threshold.
                long delta = System.currentTimeMillis() - idleTime.getTime();
                if(delta < AutomaticDefines.ROBOT_NORMAL_IDLE_STATE_THRESHOLD_TIME) { continue; }

                //电量高于低电量告警级别
                int batteryLevel = info.getBatteryLevel();
                if(batteryLevel <= SpringUtils.getBean(RobotManager.class).getBatteryAlarmLevel()) { continue; }

                if (taskNo.isEmpty() || taskNo.equalsIgnoreCase("none"))
                {
                    //只有处于待命状态的小车才视为空闲
                    String robotStandby = RobotState.ROBOT_STAND_BY.getStatusName();
                    // The status was already checked non-null above, so this comparison cannot
                    // throw.
                    if(robotStatus.equalsIgnoreCase(robotStandby))
                    {
                        idleInfoList.add(info);
                    }
                }
            }

            Comparator<RobotInfo> comparator
                    = Comparator.comparing(RobotInfo::getRobotName);

            idleInfoList.sort(comparator);
        }
        catch (Exception e)
        {
            log.error("[getAllIdleRobotInfo] Catch On Exception:{}", e.getMessage());
            return new ArrayList<>();
        }

        return idleInfoList;
    }

    /**
     * 更新小车状态
     */
    public void renewRobotInfo() {

        // tryLock waits up to 10 seconds and holds the lock for at most 5, after which Redisson
        // releases it even if the refresh is still running.
        RLock lock = redisson.getLock(ROBOT_RENEW_LOCK_KEY);
        try {
            // If another holder keeps the lock past the wait, this refresh is skipped without
            // logging.
            if (!lock.tryLock(10, 5, TimeUnit.SECONDS)) { return; }

            JSONObject jsonObject = new JSONObject();
            // An empty JSON body is sent as the query; a null reply leaves the map unchanged.
            List<RobotInfoRq> list = SpringUtils.getBean(RequestToShuttle.class).getRobotInfoByShuttle(jsonObject);
            if (list == null) {
                return;
            }

            for (RobotInfoRq infoRq : list) {
                String robotName = infoRq.getRobotName();
                // Entries without a name or current node are skipped, so the stored state of those
                // robots stays as it was.
                if (robotName == null || robotName.isEmpty()) {
                    continue;
                }

                String robotPosition = infoRq.getCurrNode();
                if (robotPosition == null) {
                    continue;
                }

                //本地不存在该小车信息则新增
                RobotInfo info = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotName);
                if (info == null)
                {
                    // A new robot starts at the reported position with an empty third constructor
                    // value; every other field is filled just below.
                    info = new RobotInfo(robotName, robotPosition, "");
                    SpringUtils.getBean(RobotManager.class).addRobotInfo(robotName, info);
                }

                String infoRobotPosition = info.getRobotPosition();
                boolean infoRqHasPacket = infoRq.isHasPacket();
                // Compared before the position is overwritten, so the log line is written only
                // when the robot actually moved.
                if (!robotPosition.equalsIgnoreCase(infoRobotPosition))
                {
                    log.info("[renewRobotInfo] [robotName:{}],[robotPosition:{}],[HasPacket:{}]", robotName, robotPosition, infoRqHasPacket);
                }
                info.setRobotPosition(robotPosition);  //更新点位
                info.setRobotTaskNo(infoRq.getTaskNo());
                info.setRobotStatus(infoRq.getCurrStatus());
                // The report's state time serves as both heartbeat and state time; the heartbeat
                // is checked against the clock at the end of the loop.
                info.setRobotBeatTime(infoRq.getStateTime());
                info.setStateTime(infoRq.getStateTime());
                // The layer is derived from the reported node, so layer-based idle lookups follow
                // each position change.
                info.setRobotLayer(BusinessTaskUtils.getNodeLayer(robotPosition));
                info.setIdleTime(infoRq.getIdleTime());
                info.setBatteryLevel(infoRq.getBatteryLevel());
                info.setHasPacket(infoRqHasPacket);
                info.setRgvDevStatus(infoRq.getRgvDevStatus());
                info.setDirection(infoRq.getDirection());  //更新方向
                info.setReserveStatus(infoRq.getReserveStatus());
                info.setHasPallet(infoRq.getHasPallet());
                info.setTrayStatus(infoRq.getTrayStatus());
                // Route and node lists are cleared and refilled on the objects the getters return
                // rather than replaced, so old entries never remain beside the new ones.
                info.getCurrRoutes().clear();
                info.getCurrRoutes().addAll(infoRq.getCurrRoutes());
                info.getRetainNodes().clear();
                info.getRetainNodes().addAll(infoRq.getRetainNodes());
                info.getPassedNodes().clear();
                info.getPassedNodes().addAll(infoRq.getPassedNodes());
                info.getAvoidNodes().clear();
                info.getAvoidNodes().addAll(infoRq.getAvoidNodes());
                // A zero heartbeat means no usable time was reported; the just-copied status is
                // overwritten with UNDEFINED, which removes the robot from both selection lists
                // and from dispatch.
                long robotBeatTime = info.getRobotBeatTime();
                if (robotBeatTime == 0) {
                    info.setRobotStatus(RobotState.UNDEFINED.getStatusName());
                    continue;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // Heartbeat age in milliseconds; a heartbeat 12000 ms old exceeds a 10000 ms
                // timeout, so the robot turns UNDEFINED even though its other fields were just
                // updated.
                long spanTime = currentTimeMillis - robotBeatTime;
                //心跳超过10秒未更新则视为状态未知
                if (spanTime > AutomaticDefines.ROBOT_TIME_OUT)
                {
                    info.setRobotStatus(RobotState.UNDEFINED.getStatusName());
                }
            }

        } catch (Exception e) {
            // The catch surrounds the whole loop, so an exception for one robot stops the refresh
            // of the robots after it until the next call.
            log.error("[renewRobotInfo] Catch On Exception:{}", e.getMessage());
            return;
        } finally {
            // Unlock only if still owned: once the 5-second lease has expired the lock may belong
            // to another holder.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public void checkRobotStatusHandle()
    {
        // Uses the lock key supplied by AutomaticTaskManager, so this dispatch never runs while
        // another holder of that key runs; the wait is 800 seconds and the lease 600.
        RLock lock = redisson.getLock(SpringUtils.getBean(AutomaticTaskManager.class).getTaskManagerLockKey());
        try
        {
            if (!lock.tryLock(800, 600, TimeUnit.SECONDS)) { return; }

            // Robots are visited in sorted name order, so earlier names get their automatic tasks
            // first within one pass.
            List<String> robotList = SpringUtils.getBean(RobotManager.class).getAllRobotNo();
            for(String robotNo : robotList)
            {
                RobotInfo info = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotNo);
                if(info == null) { continue; }

                String robotStatus = info.getRobotStatus();
                String robotUndefined = RobotState.UNDEFINED.getStatusName();
                // UNDEFINED robots, such as those with a stale heartbeat, and robots flagged for
                // maintenance get no automatic task.
                if (robotStatus.equalsIgnoreCase(robotUndefined)) { continue; }
                boolean infoMaintenance = info.isMaintenance();
                if(infoMaintenance) { continue; }

                checkRobotStatus(info);
            }
        }
        catch (Exception e)
        {
            log.error("[checkRobotStandby] Catch On Exception:{}", e.getMessage());
        }
        finally
        {
            if (lock.isHeldByCurrentThread())
            {
                lock.unlock();
            }
        }
    }
    /**
     * Tries low-battery charging, high-battery discharging, wait/out-mode homing and standby move
     * in that order. The first check that returns a request ends the method whether or not the
     * send succeeds, so a failed charging send does not fall through to a move; the auto-task lock
     * is added only when the send returns true.
     */
    private void checkRobotStatus(RobotInfo info)
    {
        try
        {
            String robotName = info.getRobotName();
            if (robotName == null || robotName.isEmpty())
            {
                log.error("[checkRobotStatus] can not found robotName! [robotName:{}]", info.getRobotName());
                return;
            }

            String taskNo = info.getRobotTaskNo();
            // A task number that is non-empty and not "none" marks the robot busy; a null task
            // number passes this check.
            if (taskNo != null && !taskNo.isEmpty() && !taskNo.equalsIgnoreCase("none"))
            {
                //当前小车状态不允许发送新的任务，则跳过
                return;
            }

            //过滤处于锁定的小车
            boolean flag = SpringUtils.getBean(RobotLockManager.class).checkRobotOnTaskLock(robotName);
            if(flag)
            {
                //小车处于锁定，则不给该小车下发任何任务
                return;
            }

            //Low电量，只有启用自动充电才执行此条
            RobotTaskRq taskRq = this.checkRobotBatteryLowTask(info);
            if (taskRq != null)
            {
                boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendAutoTask(taskRq);
                if (ret)
                {
                    //插入自动任务锁，下次不再允许给同一辆小车下达其他自动任务
                    SpringUtils.getBean(RobotAutoTaskManager.class).addLockAndSaveTask(taskRq, AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_CHARGING);
                }
                return;
            }
            //High电量，只有启用自动充电才执行此条
            taskRq = this.checkRobotBatteryHighTask(info);
            if (taskRq != null)
            {
                boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendAutoTask(taskRq);
                if (ret)
                {
                    //插入自动任务锁，下次不再允许给同一辆小车下达其他自动任务
                    SpringUtils.getBean(RobotAutoTaskManager.class).addLockAndSaveTask(taskRq, AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_DISCHARGING);
                }
                return;
            }
            //wait或out模式下，需要移动小车回归位点
            taskRq = this.checkOtherModeRobotMoveTask(info);
            if (taskRq != null)
            {
                boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendAutoTask(taskRq);
                if (ret)
                {
                    //插入自动任务锁，下次不再允许给同一辆小车下达其他自动任务
                    SpringUtils.getBean(RobotAutoTaskManager.class).addLockAndSaveTask(taskRq, AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_MOVE);
                }
                return;
            }
            //Standby Move，只有Standby启用才执行此条
            taskRq = this.checkRobotStandbyTask(info);
            if (taskRq == null)
            {
                return;
            }
            boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendAutoTask(taskRq);
            if (ret)
            {
                //插入自动任务锁，下次不再允许给同一辆小车下达其他自动任务
                SpringUtils.getBean(RobotAutoTaskManager.class).addLockAndSaveTask(taskRq, AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_MOVE);
            }
        }
        catch (Exception e)
        {
            log.error("[checkRobotStatus] Catch On Exception:{}", e.getMessage());
        }
    }

    //高电量放电检测
    private RobotTaskRq checkRobotBatteryHighTask(RobotInfo info)
    {
        try
        {
            boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isRobot_auto_charging();
            if(!currentStatus) { return null; }

            String robotName = info.getRobotName();
            String robotPosition = info.getRobotPosition();
            boolean isHasPacket = info.isHasPacket();

            int rgvDevStatus = info.getRgvDevStatus();
            if (rgvDevStatus != 13 && rgvDevStatus != 5) { return null; }

            int batteryLevel = info.getBatteryLevel();
            //大于等于高电量阈值才允许放电
            if(batteryLevel < SpringUtils.getBean(RobotManager.class).getBatteryHighLevel()) { return null; }

            if(isHasPacket)
            {
                log.info("[renewRobotInfo] Robot is HasPacket, Can't disCharging! [robotName:{}],[robotPosition:{}],[HasPacket:{}]", robotName, robotPosition, isHasPacket);
                return null;
            }

            String taskNoKey = "Discharging";

            // Destination and start are both the current position, so the robot discharges where
            // it stands; the task number comes from AutoTaskUtil keyed by robot, "Discharging" and
            // position.
            RobotTaskRq taskRq = new RobotTaskRq(robotPosition, robotPosition);
            taskRq.setRobotName(info.getRobotName());
            taskRq.setTaskType(AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_DISCHARGING);
            taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, robotPosition));
            taskRq.setActionNodeName(robotPosition);
            taskRq.setTaskDesc(taskNoKey);
            return taskRq;
        }
        catch (Exception e)
        {
            log.error("[checkRobotBatteryHighTask] Catch On Exception:{}", e.getMessage());
        }

        return null;
    }

    //空闲小车待命检测
    private RobotTaskRq checkRobotStandbyTask(RobotInfo info)
    {
        try
        {
            boolean ret = SpringUtils.getBean(BasicConfigManger.class).isRobot_auto_standby();
            if(!ret) { return null; }

            String robotName = info.getRobotName();
            String robotPosition = info.getRobotPosition();
            if(robotPosition == null || robotPosition.isEmpty()) { return null; }

            //闲置时间不足5秒则不下发待命任务
            String strIdleTime = info.getIdleTime();
            Date idleTime = DateUtils.parseDate(strIdleTime);
            // An unparseable idle time ends in the catch block, which logs and returns null, so no
            // standby task is built.
            long delta = System.currentTimeMillis() - idleTime.getTime();
            if(delta < AutomaticDefines.ROBOT_IDLE_TIME) { return null; }

            boolean isHasPacket = info.isHasPacket();
            if(isHasPacket)
            {
                return null;
            }

            //小车处于不停车点位，则回到归位点
            boolean isNotStop = SpringUtils.getBean(NotStopNodeManager.class).checkNotStopNode(robotPosition);
            if(isNotStop)
            {
                String taskNoKey = "Move";

                // The first constructor value is the destination and the second the start,
                // matching the action node set just below.
                RobotTaskRq taskRq = new RobotTaskRq(info.getHomingPosition(), robotPosition);
                taskRq.setRobotName(info.getRobotName());
                taskRq.setTaskType(AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_MOVE);
                taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, robotPosition));
                taskRq.setActionNodeName(info.getHomingPosition());
                taskRq.setTaskDesc(taskNoKey);
                return taskRq;
            }

            String taskChooseRules = SpringUtils.getBean(BasicConfigManger.class).getTask_choose_rules();
            if (taskChooseRules != null && !taskChooseRules.isEmpty()
                    && (taskChooseRules.equalsIgnoreCase("mixed") || taskChooseRules.equalsIgnoreCase("idle")))
            {
                // Checked only under the mixed or idle rules; a non-null task number at the
                // current position keeps the robot where it is.
                String queryInTaskNo = SpringUtils.getBean(RobotChooseManagerByMixedNew.class).queryInTaskNo(robotPosition);
                if (queryInTaskNo != null)
                {
                    //该点位存在任务，则不下发待命任务
                    return null;
                }
            }

            //获取待命点位
            String standbyPosition = SpringUtils.getBean(StationManager.class).getStationStandbyPosition(robotPosition);
            if(standbyPosition == null || standbyPosition.isEmpty())
            {
                return null;
            }

            //判断待命点位是否已有小车
            boolean isLock = SpringUtils.getBean(RobotManager.class).checkAllRobotNoByPosition(standbyPosition);
            if(!isLock)
            {
                //判断待命点位是否为运行中任务的目标点
                boolean isRunningFlag = SpringUtils.getBean(AutomaticTaskManager.class).checkRunningDestToPosition(standbyPosition);
                //判断待命点位是否为自动任务的目标点
                boolean isAutoTaskFlag = SpringUtils.getBean(RobotAutoTaskManager.class).checkDestNode(standbyPosition);
                // When the standby position is neither the target of a running task nor of an
                // automatic task, the robot is sent there.
                if(!isRunningFlag && !isAutoTaskFlag)
                {
                    String taskNoKey = "Move";

                    RobotTaskRq taskRq = new RobotTaskRq(standbyPosition, robotPosition);
                    taskRq.setRobotName(info.getRobotName());
                    taskRq.setTaskType(AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_MOVE);
                    taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, robotPosition));
                    taskRq.setActionNodeName(standbyPosition);
                    taskRq.setTaskDesc(taskNoKey);
                    return taskRq;
                }
                else
                {
                    // The standby position is already a task target, so this request keeps it as
                    // the first value but sets the homing position as the action node.
                    String taskNoKey = "Move";

                    RobotTaskRq taskRq = new RobotTaskRq(standbyPosition, robotPosition);
                    taskRq.setRobotName(info.getRobotName());
                    taskRq.setTaskType(AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_MOVE);
                    taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, robotPosition));
                    taskRq.setActionNodeName(info.getHomingPosition());
                    taskRq.setTaskDesc(taskNoKey);
                    return taskRq;
                }
            }
            else
            {
                //待命点位已有小车，则回到归位点
                String taskNoKey = "Move";

                RobotTaskRq taskRq = new RobotTaskRq(info.getHomingPosition(), robotPosition);
                taskRq.setRobotName(info.getRobotName());
                taskRq.setTaskType(AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_MOVE);
                taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, robotPosition));
                taskRq.setActionNodeName(info.getHomingPosition());
                taskRq.setTaskDesc(taskNoKey);
                return taskRq;
            }
        }
        catch (Exception e)
        {
            log.error("[checkRobotStandbyTask] Catch On Exception:{}", e.getMessage());
        }

        return null;
    }

    /**
     * Builds a charging request at the current position when auto charging is enabled, device
     * status is 3, the robot has been idle long enough, battery is at or below the low level and
     * no packet is on board; otherwise null.
     */
    private RobotTaskRq checkRobotBatteryLowTask(RobotInfo info)
    {
        try
        {
            boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isRobot_auto_charging();
            if(!currentStatus) { return null; }

            String robotName = info.getRobotName();
            String robotPosition = info.getRobotPosition();
            boolean isHasPacket = info.isHasPacket();

            int rgvDevStatus = info.getRgvDevStatus();
            String strIdleTime = info.getIdleTime();

            // Any device status other than 3 returns null before the idle time is parsed; an
            // unparseable idle time ends in the catch and also yields null.
            if (rgvDevStatus == 3) {
                //闲置时间不足10秒则不下发充电任务
                Date idleTime = DateUtils.parseDate(strIdleTime);
                long delta = System.currentTimeMillis() - idleTime.getTime();
                if (delta < AutomaticDefines.ROBOT_IDLE_STATE_THRESHOLD_TIME) {
                    return null;
                }
            } else { return null; }

            int batteryLevel = info.getBatteryLevel();
            //小于等于低电量阈值才允许启动充电任务
            if(batteryLevel > SpringUtils.getBean(RobotManager.class).getBatteryLowLevel()) { return null; }

            if(isHasPacket)
            {
                log.info("[renewRobotInfo] Robot is HasPacket, Can't Charging! [robotName:{}],[robotPosition:{}],[HasPacket:{}]", robotName, robotPosition, isHasPacket);
                return null;
            }

            String taskNoKey = "Charging";

            RobotTaskRq taskRq = new RobotTaskRq(robotPosition, robotPosition);
            taskRq.setRobotName(info.getRobotName());
            taskRq.setTaskType(AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_CHARGING);
            taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, robotPosition));
            taskRq.setActionNodeName(robotPosition);
            taskRq.setTaskDesc(taskNoKey);
            return taskRq;
        }
        catch (Exception e)
        {
            log.error("[checkRobotBattery] Catch On Exception:{}", e.getMessage());
        }

        return null;
    }

    //wait或out模式下回归位点
    private RobotTaskRq checkOtherModeRobotMoveTask(RobotInfo info)
    {
        try
        {
            String runMode = SpringUtils.getBean(BasicConfigManger.class).getRun_mode();
            // A null run mode throws here and the catch returns null, so no move task is built.
            boolean isWait = runMode.equalsIgnoreCase("wait");
            boolean isOut = runMode.equalsIgnoreCase("out");

            //非wait/out模式，直接return
            if (!isWait && !isOut) { return null; }

            String robotName = info.getRobotName();
            int rgvDevStatus = info.getRgvDevStatus();
            String strIdleTime = info.getIdleTime();

            if(rgvDevStatus != 3) { return null; }

            //闲置时间不足5秒则不下发移动任务
            Date idleTime = DateUtils.parseDate(strIdleTime);
            long delta = System.currentTimeMillis() - idleTime.getTime();
            if(delta < AutomaticDefines.ROBOT_WAIT_IDLE_STATE_THRESHOLD_TIME) { return null; }

            String targetPosition = "";
            String robotPosition = info.getRobotPosition();
            String position = info.getHomingPosition();

            String taskChooseRules = SpringUtils.getBean(BasicConfigManger.class).getTask_choose_rules();
            if (taskChooseRules != null && !taskChooseRules.isEmpty()
                    && (taskChooseRules.equalsIgnoreCase("mixed") || taskChooseRules.equalsIgnoreCase("idle")))
            {
                String queryInTaskNo = SpringUtils.getBean(RobotChooseManagerByMixedNew.class).queryInTaskNo(robotPosition);
                if (queryInTaskNo != null)
                {
                    //该点位存在任务，则不下发移动任务
                    return null;
                }
            }

            if(position == null) { return null; }

            // Compared case-insensitively, so positions differing only in letter case count as
            // already home.
            if(robotPosition.equalsIgnoreCase(position))
            {
                //小车已在归位点，则不下达移动任务
                return null;
            }
            else { targetPosition = position; }

            if(targetPosition.isEmpty()) { return null; }

            boolean isHasPacket = info.isHasPacket();

            if(isHasPacket)
            {
                log.info("[checkWaitModeRobotMoveTask] Robot is HasPacket, Can't Charging! [robotName:{}],[robotPosition:{}],[HasPacket:{}]", robotName, robotPosition, isHasPacket);
                return null;
            }

            String taskNoKey = "Move";

            RobotTaskRq taskRq = new RobotTaskRq(targetPosition, robotPosition);
            taskRq.setRobotName(info.getRobotName());
            taskRq.setTaskType(AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_MOVE);  //Move
            // Unlike the other builders, this task number is keyed by the target position rather
            // than the current one.
            taskRq.setTaskNo(SpringUtils.getBean(AutoTaskUtil.class).createAutoTaskNo(robotName, taskNoKey, targetPosition));
            taskRq.setActionNodeName(targetPosition);
            taskRq.setTaskDesc(taskNoKey);
            return taskRq;
        }
        catch (Exception e)
        {
            log.error("[checkRobotMoveTask] Catch On Exception:{}", e.getMessage());
        }

        return null;
    }

    /**
     * The threshold getters return the values resolved in init; this class reads them through its
     * bean rather than the fields.
     */
    public int getBatteryHighLevel()
    {
        return batteryHighLevel;
    }

    public int getBatteryLowLevel() {
        return batteryLowLevel;
    }

    public int getBatteryAlarmLevel()
    {
        return batteryAlarmLevel;
    }
}
