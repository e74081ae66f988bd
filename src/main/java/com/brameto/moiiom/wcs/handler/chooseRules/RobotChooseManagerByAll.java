/*
 * Assigns shuttle robots to waiting tasks. handleTaskByAll groups the initialized tasks by layer
 * and, for each layer, handles a single task type. calculateRobot sends each task of that type
 * through calculateRoutingCost. That method gathers candidate route legs from robot pools chosen
 * by the configured run mode, drops robots from another group, asks the shuttle service for leg
 * distances, sums the legs of each robot and keeps the shortest total. handleTaskList then goes
 * through the ranked results, sends each task to its robot, locks the robot and records the
 * assignment in memory and in the database.
 */
package com.brameto.moiiom.wcs.handler.chooseRules;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.common.AutomaticDefines;
import com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBusinessTask;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.chooseRules.data.ChooseRobotInfo;
import com.brameto.moiiom.wcs.handler.chooseRules.data.ChooseTaskInfo;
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
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoDetails;
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoRq;
import com.brameto.moiiom.wcs.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RobotChooseManagerByAll {
    private static final Logger log = LoggerFactory.getLogger(RobotChooseManagerByAll.class);

    /**
     * 计算机器人可用路径数据
     */
    private void calculateRobotList(ConcurrentHashMap<String, ChooseRobotInfo> chooseList, TaskInfo taskInfo) {
        // Used only in the log lines; the chosen result for the caller is written into the
        // routeDist of each entry in chooseList.
        String selectedRobot = null;
        try {
            long startTime = System.currentTimeMillis();
            // With no candidates there is nothing to route, and the caller then finds no robot for
            // the task.
            if (chooseList.isEmpty()) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("[TaskNo:" + taskInfo.getTaskNo() + "],");
            sb.append("[chooseListSize:" + chooseList.size() + "],");
            // A single candidate is logged here, but the method still requests its route, so the
            // caller gets a real distance or a negative one for it.
            if (chooseList.size() == 1) {
                selectedRobot = chooseList.keySet().iterator().next();
                sb.append("[selectedRobot:" + selectedRobot + "]");
                log.info("[calculateRobotList] {}", sb);
            }

            // Builds one route request detail per candidate, keyed by robotNameKey, so each leg of
            // a robot (for example its current leg and its onward leg) is routed on its own.
            RobotRouteInfoRq infoRq = new RobotRouteInfoRq();
            infoRq.getTaskList().clear();
            for (ChooseRobotInfo robotInfo : chooseList.values()) {
                RobotRouteInfoDetails infoDetails = new RobotRouteInfoDetails();
                infoDetails.setRobotName(robotInfo.getRobotNameKey());
                infoDetails.setSourceRobotName(robotInfo.getRobotName());
                infoDetails.setStartNode(robotInfo.getStartPosition());
                infoDetails.setDestNode(robotInfo.getEndPosition());
                infoDetails.setReq(UUIDUtils.createTimeUUID());
                // -1 marks the distance as unknown until the shuttle reply fills it in; any value
                // still negative afterwards means the leg is unreachable.
                infoDetails.setRouteDist(-1L);
                infoRq.getTaskList().put(robotInfo.getRobotNameKey(), infoDetails);
            }

            RequestToShuttle requestToShuttle = SpringUtils.getBean(RequestToShuttle.class);
            // The shuttle call is expected to fill routeDist into the details of infoRq. On false,
            // the method returns before copying anything back, so the routeDist of the chooseList
            // entries is left as it was.
            boolean ret = requestToShuttle.getRouteByShuttle(infoRq);
            if (!ret) {
                return;
            }

            List<String> printList = new ArrayList<>();
            long maxDistance = 999999999999999L;
            // Each detail's robotName holds the robotNameKey, which is why it can be used to look
            // up the candidate in chooseList.
            for (RobotRouteInfoDetails infoDetails : infoRq.getTaskList().values()) {
                long routeDist = infoDetails.getRouteDist();
                String robotKey = infoDetails.getRobotName();
                ChooseRobotInfo chooseRobotInfo = chooseList.get(robotKey);
                if (chooseRobotInfo != null) {
                    // Writes the distance back, negative values included, so that
                    // calculateRoutingCost can mark a robot unreachable.
                    chooseRobotInfo.setRouteDist(routeDist);
                }
                if (routeDist < 0) {
                    continue;
                }

                // Uses "<=", so when two legs have the same distance the later one in iteration
                // wins. For example, distances 40 then 40 select the second key.
                if (routeDist <= maxDistance) {
                    selectedRobot = infoDetails.getRobotName();
                    maxDistance = routeDist;
                }

                StringBuilder printSb = new StringBuilder();
                printSb.append("[");
                printSb.append("RobotNo:" + robotKey + ",");
                printSb.append("TaskNo:" + taskInfo.getTaskNo() + ",");
                printSb.append("RouteDist:" + routeDist);
                printSb.append("]");
                printList.add(printSb.toString());
            }

            long endTime = System.currentTimeMillis();
            long spanTime = endTime - startTime;
            // Sorted only so the logged list reads in key order.
            Collections.sort(printList);

            sb.append("[selectedRobot:" + selectedRobot + "],");
            sb.append("[calculateTime:" + spanTime + "ms]");
            log.info("[calculateRobotList] {}", sb + printList.toString());
        } catch (Exception e) {
            // Only the message is logged, and any distances copied before the failure stay on the
            // entries.
            log.error("[calculateRobotList] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * 挑选空闲机器人-筛选条件1
     */
    private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByAllIdle(TaskInfo taskInfo) {
        // Candidates are keyed by "AllIdle-" plus the robot number, so each idle robot gives one
        // leg: from its current position to the task's start node.
        ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
        try {
            String remark = "AllIdle";
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            List<RobotInfo> list = robotManager.getAllIdleRobotInfo();
            for (RobotInfo info : list) {
                String robotNo = info.getRobotName();
                // Robots without a name are skipped, because the name is what later joins legs and
                // lookups.
                if (null == robotNo || robotNo.isEmpty()) {
                    continue;
                }

                String robotNameKey = remark + "-" + robotNo;
                ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
                chooseRobotInfo.setRobotNameKey(robotNameKey);
                chooseRobotInfo.setRobotName(robotNo);
                chooseRobotInfo.setStartPosition(info.getRobotPosition());
                chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
                chooseRobotInfo.setRemark(remark);
                // If the same robot number appears twice, only its first entry is kept.
                if (chooseList.containsKey(robotNameKey)) {
                    continue;
                }
                chooseList.put(robotNameKey, chooseRobotInfo);
            }

            return chooseList;
        } catch (Exception e) {
            log.error("[chooseRobotByAllIdle] Catch on exception:{}", e.getMessage());
        }

        return chooseList;
    }

    /**
     * 挑选正在执行任务机器人
     */
    private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByRunningTaskRobot(TaskInfo taskInfo) {
        // Each busy robot can give two legs: one from its current position to its running task's
        // destination, and one from that destination to the new task's start. calculateRoutingCost
        // adds them into one total.
        ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
        try {
            List<RobotInfo> runningTaskRobot = SpringUtils.getBean(AutomaticTaskManager.class).getAllRunningTaskRobot();
            for (RobotInfo info : runningTaskRobot) {
                String robotNo = info.getRobotName();
                if (null == robotNo || robotNo.isEmpty()) {
                    continue;
                }

                String robotTaskNo = info.getRobotTaskNo();
                // Robots whose task number no longer resolves to a task are left out.
                TaskInfo runningTask = SpringUtils.getBean(AutomaticTaskManager.class).getTaskInfo(robotTaskNo);
                if (null == runningTask) {
                    continue;
                }

                // Age is measured from the running task's last update. A task older than
                // TASK_RUNNING_TIME_OUT is treated as stalled, and its robot is not offered.
                long time = System.currentTimeMillis() - runningTask.getUpdateTime();
                if (time > AutomaticDefines.TASK_RUNNING_TIME_OUT) {
                    log.info("wms task running time out! [robotNo:{}],[robotTaskNo:{}]", robotNo, robotTaskNo);
                    log.error("wms task running time out! [robotNo:{}],[robotTaskNo:{}]", robotNo, robotTaskNo);
                    continue;
                }

                // The onward leg goes from the destination of the running task to the start node
                // of the new task.
                String taskRemark = "RunningTaskRobot";
                String taskKey = taskRemark + "-" + robotNo;
                ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
                chooseRobotInfo.setRobotNameKey(taskKey);
                chooseRobotInfo.setRobotName(robotNo);
                chooseRobotInfo.setStartPosition(runningTask.getDestNode());
                chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
                chooseRobotInfo.setRemark(taskRemark);
                // A second entry for the same robot stops here, so the current-position leg is
                // added only together with its first onward leg.
                if (!chooseList.containsKey(taskKey)) {
                    chooseList.put(taskKey, chooseRobotInfo);
                } else {
                    continue;
                }

                // The current leg goes from the robot's live position to the destination of its
                // running task. With the onward leg, this gives the full path current → running
                // destination → new start.
                String currentRemark = "RunningTaskRobot-current";
                String currentKey = currentRemark + "-" + robotNo;
                ChooseRobotInfo currentChooseInfo = new ChooseRobotInfo();
                currentChooseInfo.setRobotNameKey(currentKey);
                currentChooseInfo.setRobotName(robotNo);
                currentChooseInfo.setStartPosition(info.getRobotPosition());
                currentChooseInfo.setEndPosition(runningTask.getDestNode());
                currentChooseInfo.setRemark(currentRemark);
                if (!chooseList.containsKey(currentKey)) {
                    chooseList.put(currentKey, currentChooseInfo);
                }
            }
        } catch (Exception e) {
            log.error("[chooseRobotByRunningTask] Catch on exception:{}", e.getMessage());
        }
        return chooseList;
    }

    /**
     * 挑选执行待命自动任务的机器人
     */
    private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByAutoTaskRobot(TaskInfo taskInfo) {
        // Works like the running-task pool, but the robots come from the auto-task manager and
        // only standby auto tasks produce candidates.
        ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
        try {
            List<RobotInfo> autoTaskRobot = SpringUtils.getBean(RobotAutoTaskManager.class).getAllAutoTaskRobot();
            for (RobotInfo info : autoTaskRobot) {
                String robotNo = info.getRobotName();
                if (null == robotNo || robotNo.isEmpty()) {
                    continue;
                }

                String robotTaskNo = info.getRobotTaskNo();
                RobotAutoTaskInfo runningAutoTask = SpringUtils.getBean(RobotAutoTaskManager.class).getRobotAutoTaskInfoByTaskNo(robotTaskNo);
                if (null == runningAutoTask) {
                    continue;
                }

                // Here the age is counted from the auto task's push time, not from an update time.
                long time = System.currentTimeMillis() - runningAutoTask.getPushTime();
                if (time > AutomaticDefines.TASK_RUNNING_TIME_OUT) {
                    log.info("auto task running time out! [robotNo:{}],[robotTaskNo:{}]", robotNo, robotTaskNo);
                    log.error("auto task running time out! [robotNo:{}],[robotTaskNo:{}]", robotNo, robotTaskNo);
                    continue;
                }

                int taskType = runningAutoTask.getAutoTaskType();
                // Default-type auto tasks, and any type other than standby, add no candidate, so
                // those robots cannot be chosen through this pool.
                if (taskType == AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_DEFAULT) {

                } else if (taskType == AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_STANDBY) {
                    String taskRemark = "AutoTaskRobot";
                    String taskKey = taskRemark + "-" + robotNo;
                    ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
                    chooseRobotInfo.setRobotNameKey(taskKey);
                    chooseRobotInfo.setRobotName(robotNo);
                    // For a standby robot the onward leg starts at the auto task's destination,
                    // and a second leg from the robot's current position to that destination is
                    // added below.
                    chooseRobotInfo.setStartPosition(runningAutoTask.getDestNode());
                    chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
                    chooseRobotInfo.setRemark(taskRemark);
                    if (!chooseList.containsKey(taskKey)) {
                        chooseList.put(taskKey, chooseRobotInfo);
                    } else {
                        continue;
                    }

                    String currentRemark = "AutoTaskRobot-current";
                    String currentKey = currentRemark + "-" + robotNo;
                    ChooseRobotInfo currentChooseInfo = new ChooseRobotInfo();
                    currentChooseInfo.setRobotNameKey(currentKey);
                    currentChooseInfo.setRobotName(robotNo);
                    currentChooseInfo.setStartPosition(info.getRobotPosition());
                    currentChooseInfo.setEndPosition(runningAutoTask.getDestNode());
                    currentChooseInfo.setRemark(currentRemark);
                    if (!chooseList.containsKey(currentKey)) {
                        chooseList.put(currentKey, currentChooseInfo);
                    }
                }
            }
        } catch (Exception e) {
            log.error("[chooseRobotByAutoTaskRobot] Catch on exception:{}", e.getMessage());
        }
        return chooseList;
    }

    /**
     * 挑选任务起始层的空闲机器人
     */
    private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByStartLayerIdle(TaskInfo taskInfo) {
        ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
        try {
            // Limits idle candidates to the layer where the task starts, with keys prefixed
            // "StartLayerIdle".
            int startFloor = taskInfo.getStartFloor();
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            List<RobotInfo> list = robotManager.getAllIdleRobotInfoByLayer(startFloor);
            for (RobotInfo info : list) {
                String robotNo = info.getRobotName();
                if (null == robotNo || robotNo.isEmpty()) {
                    continue;
                }

                String remark = "StartLayerIdle";
                String robotNameKey = remark + "-" + robotNo;
                ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
                chooseRobotInfo.setRobotNameKey(robotNameKey);
                chooseRobotInfo.setRobotName(robotNo);
                chooseRobotInfo.setStartPosition(info.getRobotPosition());
                chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
                chooseRobotInfo.setRemark(remark);
                if (chooseList.containsKey(robotNameKey)) {
                    continue;
                }
                chooseList.put(robotNameKey, chooseRobotInfo);
            }

            return chooseList;
        } catch (Exception e) {
            log.error("[chooseRobotByCurrentLayerIdle] Catch on exception:{}", e.getMessage());
        }
        return chooseList;
    }

    /**
     * 挑选等待模式配置层的空闲机器人
     */
    private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByChooseLayerIdle(TaskInfo taskInfo) {
        // Offers idle robots from the single layer set in the wait_mode_choose_robot_layer
        // setting, whatever the task's own layer is. calculateRoutingCost uses this pool only in
        // wait mode.
        ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
        try {
            BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
            // The layer comes from configuration on every call, so changing the setting takes
            // effect on the next dispatch round.
            int chooseLayer = basicConfigManger.getWait_mode_choose_robot_layer();
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            List<RobotInfo> list = robotManager.getAllIdleRobotInfoByLayer(chooseLayer);
            for (RobotInfo info : list) {
                String robotNo = info.getRobotName();
                if (null == robotNo || robotNo.isEmpty()) {
                    continue;
                }

                String remark = "waitModeChooseLayerIdle";
                String robotNameKey = remark + "-" + robotNo;
                ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
                chooseRobotInfo.setRobotNameKey(robotNameKey);
                chooseRobotInfo.setRobotName(robotNo);
                chooseRobotInfo.setStartPosition(info.getRobotPosition());
                chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
                chooseRobotInfo.setRemark(remark);
                if (chooseList.containsKey(robotNameKey)) {
                    continue;
                }
                chooseList.put(robotNameKey, chooseRobotInfo);
            }

            return chooseList;
        } catch (Exception e) {
            log.error("[chooseRobotByChooseLayerIdle] Catch on exception:{}", e.getMessage());
        }
        return chooseList;
    }

    /**
     * 计算最小最终距离
     */
    private List<ChooseTaskInfo> calculateRobot(List<TaskInfo> handleList) {
        // Returns one entry for each task that found a reachable robot, ordered by priority from
        // high to low and then by distance from short to long. The same robot may be the best
        // choice for several entries; handleTaskList settles that.
        List<ChooseTaskInfo> list = new ArrayList<>();
        try {
            // Sorts the caller's list in place, so the list passed in comes back reordered by
            // priority, highest first.
            handleList.sort(Comparator.comparingLong(TaskInfo::getPriority).reversed());
            for (TaskInfo taskInfo : handleList) {
                ChooseTaskInfo chooseTaskInfo = new ChooseTaskInfo();
                chooseTaskInfo.setTaskNo(taskInfo.getTaskNo());
                chooseTaskInfo.setTaskPriority(taskInfo.getPriority());

                // Each task is routed on its own against the robot pools as they are now. Choices
                // for earlier tasks in this loop do not remove robots from later ones.
                boolean ret = calculateRoutingCost(chooseTaskInfo, taskInfo);
                if (ret) {
                    list.add(chooseTaskInfo);
                }
            }

            if (!list.isEmpty()) {
                // For equal priority, the task whose robot is closer comes first. Example: two
                // priority-5 tasks at distances 120 and 80 give the order 80, then 120.
                list.sort(Comparator.comparingLong(ChooseTaskInfo::getTaskPriority).reversed()
                        .thenComparingLong(ChooseTaskInfo::getDistance));
            }
        } catch (Exception e) {
            log.error("[calculateRobot] Catch on exception:{}", e.getMessage());
        }

        return list;
    }

    /**
     * 计算最优路径
     */
    private boolean calculateRoutingCost(ChooseTaskInfo chooseTaskInfo, TaskInfo taskInfo) {
        boolean ret = false;
        try {
            // All five pools are built on every call, whatever the mode, and each pool catches its
            // own errors and returns what it has gathered so far.
            ConcurrentHashMap<String, ChooseRobotInfo> allIdleList = chooseRobotByAllIdle(taskInfo);
            ConcurrentHashMap<String, ChooseRobotInfo> currentIdleList = chooseRobotByStartLayerIdle(taskInfo);
            ConcurrentHashMap<String, ChooseRobotInfo> runningTaskList = chooseRobotByRunningTaskRobot(taskInfo);
            ConcurrentHashMap<String, ChooseRobotInfo> autoTaskList = chooseRobotByAutoTaskRobot(taskInfo);
            ConcurrentHashMap<String, ChooseRobotInfo> chooseLayerList = chooseRobotByChooseLayerIdle(taskInfo);

            ConcurrentHashMap<String, ChooseRobotInfo> allChooseList = new ConcurrentHashMap<>();
            BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
            String runMode = basicConfigManger.getRun_mode();
            // The run mode must not be null here. A null mode throws on equalsIgnoreCase, the
            // catch below logs it, and the task gets no robot. A mode other than normal, wait or
            // out leaves the candidate list empty.
            boolean isNormal = runMode.equalsIgnoreCase("normal");
            boolean isWait = runMode.equalsIgnoreCase("wait");
            boolean isOut = runMode.equalsIgnoreCase("out");

            if (isNormal) {
                allChooseList.putAll(allIdleList);
                List<String> robotList = SpringUtils.getBean(RobotManager.class).getAllRobotNo();
                long allTaskNumber = SpringUtils.getBean(AutomaticTaskManager.class).getAllTaskNumber();
                // Busy robots become candidates only while the total task count is below the robot
                // count. Example: 6 robots and 4 tasks let running and standby robots be chosen,
                // while 6 tasks limit the choice to idle robots.
                if (allTaskNumber < robotList.size()) {
                    allChooseList.putAll(runningTaskList);
                    allChooseList.putAll(autoTaskList);
                }
            }

            if (isWait) {
                allChooseList.putAll(chooseLayerList);
            }

            // Out mode uses the whole idle pool without the busy pools, whatever the task count.
            if (isOut) {
                allChooseList.putAll(allIdleList);
            }

            // The group filter runs before routing, so robots of the wrong group are never sent to
            // the shuttle service.
            checkRobotGroup(allChooseList, taskInfo);
            calculateRobotList(allChooseList, taskInfo);
            // Merges the legs of each robot under its plain robot name. Every entry with the same
            // name is summed, whichever pool it came from.
            ConcurrentHashMap<String, ChooseRobotInfo> newAllChooseList = new ConcurrentHashMap<>();
            for (ChooseRobotInfo info : allChooseList.values()) {
                long robotDistance = info.getRouteDist();
                String robotName = info.getRobotName();
                if (robotDistance < 0) {
                    // A negative leg replaces whatever the robot had so far. Legs seen afterwards
                    // keep the total at -1 through the check below, so one unreachable leg rules
                    // out the robot whichever order the legs arrive in.
                    newAllChooseList.put(robotName, info); // 有一段路径不可达,该机器人不参与选择
                    continue;
                }
                if (newAllChooseList.containsKey(robotName)) {
                    ChooseRobotInfo chooseRobotInfo = newAllChooseList.get(robotName);
                    // Example: legs of 30 and 20 give a total of 50, which is written into the
                    // first entry stored for that robot.
                    long totalDist = chooseRobotInfo.getRouteDist() < 0 ? -1 : chooseRobotInfo.getRouteDist() + info.getRouteDist();
                    chooseRobotInfo.setRouteDist(totalDist);
                } else {
                    newAllChooseList.put(robotName, info);
                }
            }

            // Totals above this limit are never selected, even when they are reachable.
            long maxDistance = 999999999L;
            for (ChooseRobotInfo info : newAllChooseList.values()) {
                long robotDistance = info.getRouteDist();
                if (robotDistance < 0) {
                    continue;
                }
                // Uses "<=" by skipping only larger values, so a later robot with an equal total
                // replaces the earlier one.
                if (robotDistance > maxDistance) {
                    continue;
                }

                maxDistance = robotDistance;
                chooseTaskInfo.setRobotName(info.getRobotName());
                chooseTaskInfo.setTaskNo(taskInfo.getTaskNo());
                chooseTaskInfo.setDistance(info.getRouteDist());
                ret = true;
            }

            // The chosen robot is recorded on the task as its planned robot; the actual dispatch
            // happens later in handleTaskList.
            if (ret) {
                setTaskPlannedRobot(chooseTaskInfo.getRobotName(), taskInfo);
            }
        } catch (Exception e) {
            log.error("[calculateRoutingCost] Catch on exception:{}", e.getMessage());
        }

        return ret;
    }

    /**
     * Removes candidates whose robot has a group set that differs from the task's group, ignoring
     * case. Robots with no group, or ones the manager cannot find, stay in the list. Tasks with no
     * group keep every robot.
     */
    private void checkRobotGroup(ConcurrentHashMap<String, ChooseRobotInfo> allChooseList, TaskInfo taskInfo) {
        String taskGroup = taskInfo.getTaskGroup();
        if (null == taskGroup || taskGroup.isEmpty()) {
            return;
        }
        // Removing entries while iterating is allowed because ConcurrentHashMap iterators are
        // weakly consistent and do not throw ConcurrentModificationException.
        for (Map.Entry<String, ChooseRobotInfo> entry : allChooseList.entrySet()) {
            ChooseRobotInfo info = entry.getValue();
            String robotName = info.getRobotName();
            RobotInfo robotInfo = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotName);
            if (null != robotInfo) {
                String robotGroup = robotInfo.getRobotGroup();
                if (null != robotGroup && !robotGroup.isEmpty()) {
                    if (!robotGroup.equalsIgnoreCase(taskGroup)) {
                        String key = entry.getKey();
                        allChooseList.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Does nothing on a missing robot name or task, so a failed choice never clears an existing
     * planned robot.
     */
    private void setTaskPlannedRobot(String robotName, TaskInfo taskInfo) {
        if (null == robotName || robotName.isEmpty() || null == taskInfo) {
            return;
        }
        taskInfo.setPlannedRobotName(robotName);
    }

    /**
     * Entry point for one dispatch round over every task in the initialized-task map of
     * AutomaticTaskManager.
     */
    public void handleTaskByAll() {
        ConcurrentHashMap<String, TaskInfo> allInitTask = SpringUtils.getBean(AutomaticTaskManager.class).getAllInitTaskMap();
        List<TaskInfo> list = new ArrayList<>(allInitTask.values());
        // Collectors.groupingBy throws NullPointerException on a null key, and this method has no
        // catch, so a task with a null layer ends the whole round.
        Map<String, List<TaskInfo>> newDataCountList = list.stream().collect(Collectors.groupingBy(TaskInfo::getTaskLayer));
        for (Map.Entry<String, List<TaskInfo>> dataListEntry : newDataCountList.entrySet()) {
            // The tree map only carries the type groups; handleTaskByFirstLayer reads it by
            // explicit type, not in key order.
            TreeMap<Integer, List<TaskInfo>> totalTreeMap = new TreeMap<>();
            List<TaskInfo> taskListByLayer = dataListEntry.getValue();
            Map<Integer, List<TaskInfo>> taskListByType = taskListByLayer.stream().collect(Collectors.groupingBy(TaskInfo::getTaskType));
            for (Map.Entry<Integer, List<TaskInfo>> listEntry : taskListByType.entrySet()) {
                totalTreeMap.put(listEntry.getKey(), listEntry.getValue());
            }

            // Each layer is handled independently, so different layers can dispatch different task
            // types in the same round.
            handleTaskByFirstLayer(totalTreeMap);
        }
    }

    /**
     * Dispatches only the first task type present, in the order 5, 4, 2, 3, 1. Example: a layer
     * holding types 2 and 1 handles only type 2 now, and type 1 waits until no type-5, -4, -2 or
     * -3 tasks are left in that layer.
     */
    private void handleTaskByFirstLayer(TreeMap<Integer, List<TaskInfo>> totalTreeMap) {
        try {
            List<TaskInfo> handleList = null;
            handleList = totalTreeMap.get(AutomaticDefines.WMS_TASK_TYPE_5);
            if (null != handleList) {
                handleTaskList(handleList);
                return;
            }

            handleList = totalTreeMap.get(AutomaticDefines.WMS_TASK_TYPE_4);
            if (null != handleList) {
                handleTaskList(handleList);
                return;
            }

            handleList = totalTreeMap.get(AutomaticDefines.WMS_TASK_TYPE_2);
            if (null != handleList) {
                handleTaskList(handleList);
                return;
            }

            handleList = totalTreeMap.get(AutomaticDefines.WMS_TASK_TYPE_3);
            if (null != handleList) {
                handleTaskList(handleList);
                return;
            }

            handleList = totalTreeMap.get(AutomaticDefines.WMS_TASK_TYPE_1);
            if (null == handleList) {
                return;
            }

            handleTaskList(handleList);
        } catch (Exception e) {
            log.error("[handleTask] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Takes the ranked choices and dispatches them greedily, so each robot and each task is used
     * at most once per call.
     */
    private void handleTaskList(List<TaskInfo> handleList) {
        BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
        String taskChooseRules = basicConfigManger.getTask_choose_rules();
        // The configured rule string must be present, or nothing is dispatched; apart from this
        // check, its value is not used here.
        if (null == taskChooseRules || taskChooseRules.isEmpty()) {
            log.error("[handleTaskList] Task Choose Rules Is null!");
            return;
        }

        // Goes through the Spring bean instead of calling calculateRobot directly; the result list
        // is already ordered by priority and then by distance.
        List<ChooseTaskInfo> list = SpringUtils.getBean(RobotChooseManagerByAll.class).calculateRobot(handleList);
        if (list.isEmpty()) {
            return;
        }

        List<String> chooseRobotList = new ArrayList<>();
        List<String> chooseTaskList = new ArrayList<>();
        for (ChooseTaskInfo info : list) {
            String robotName = info.getRobotName();
            String taskNo = info.getTaskNo();
            // A robot already given a higher-ranked task in this call is skipped, and so is its
            // lower-ranked task, which waits for a later round.
            if (chooseRobotList.contains(robotName) || chooseTaskList.contains(taskNo)) {
                continue;
            }

            // A robot that already holds a task lock is skipped, so the next ranked entry may
            // dispatch to another robot.
            boolean flag = SpringUtils.getBean(RobotLockManager.class).checkRobotOnTaskLock(robotName);
            if (flag) {
                continue;
            }

            // The task is looked up again by its number so that the dispatched state is written on
            // the instance the task manager holds.
            TaskInfo taskInfo = SpringUtils.getBean(AutomaticTaskManager.class).getTaskInfo(taskNo);
            boolean ret = SpringUtils.getBean(SendRobotTaskManager.class).sendShuttleTask(taskInfo, robotName);
            // When sending fails, neither the robot nor the task is marked as used, so both can
            // still match lower-ranked entries in this loop.
            if (!ret) {
                continue;
            } else {
                chooseRobotList.add(robotName);
                chooseTaskList.add(taskNo);
            }

            // State, lock and database are updated only after a successful send. The lock keeps
            // the robot from being chosen again until it is released.
            taskInfo.setTaskState(TaskState.DISPATCHED);
            taskInfo.setRobotName(robotName);

            VoTaskRobotStatusLock robotStatusLock = new VoTaskRobotStatusLock();
            robotStatusLock.setTaskNo(taskNo);
            robotStatusLock.setRobotName(robotName);
            SpringUtils.getBean(RobotLockManager.class).addRobotOnTaskLock(robotName, robotStatusLock);
            SpringUtils.getBean(DatabaseManagerByBusinessTask.class).updateTaskRobot(taskNo, robotName);
        }
    }
}
