/*
 * Assigns initialized automatic tasks to shuttle robots, preferring idle robots and the shortest
 * routes. handleTaskByIdleFirst drives one pass. It first sends each standby robot at an outbound
 * station the task waiting at that station's bound inbound station. It then builds a candidate map
 * of robot-task legs keyed "robot:task", plus "robot:task:current" for robots holding a task lock.
 * That map is filtered by waiting station, group and layer, given route distances, summed per
 * robot and task, ranked and dispatched greedily. The station binding map is filled once at
 * startup and read by the binding pass and the filters.
 */
package com.brameto.moiiom.wcs.handler.chooseRules;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBusinessTask;
import com.brameto.moiiom.wcs.business.enums.RobotState;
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
import com.brameto.moiiom.wcs.handler.monitor.TaskInfoMonitor;
import com.brameto.moiiom.wcs.handler.web.RequestToShuttle;
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoDetails;
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoRq;
import com.brameto.moiiom.wcs.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Robot selection management class
 */
@Component
public class RobotChooseManagerByIdleFirst {

    private static final Logger log = LoggerFactory.getLogger(RobotChooseManagerByIdleFirst.class);


    /**
     * Maps each outbound station to its bound inbound station; it is written only by init, so with
     * a blank property every binding lookup returns null.
     */
    private final ConcurrentHashMap<String, String> stationBindList = new ConcurrentHashMap<>();

    /**
     * Comma-separated "outStation:inStation" pairs; for example "A1:B1,A2:B2" binds A1 to B1 and
     * A2 to B2.
     */
    @Value("${station.bind_list}")
    private String stationBindListValue;

    /**
     * Runs once after injection, before any selection pass reads the binding map.
     */
    @PostConstruct
    private void init() {
        // A missing or empty property leaves no bindings, so the binding pass finds no tasks and
        // the waiting-station and bound-task filters in checkRobotGroup remove nothing.
        if (stationBindListValue == null || stationBindListValue.isEmpty()) {
            log.error("[RobotChooseManagerByIdleFirst] station bind list is null!");
            return;
        }

        String[] values = stationBindListValue.split(",");
        for (String bind : values) {
            // A pair with fewer than two parts is logged and skipped, parts after the second are
            // ignored, and a repeated outbound station keeps the last inbound station given.
            String[] stationBindV = bind.split(":");
            if (stationBindV.length < 2) {
                log.error("[RobotChooseManagerByIdleFirst] station Bind Value is error!");
                continue;
            }
            String outStation = stationBindV[0];
            String inStation = stationBindV[1];
            stationBindList.put(outStation, inStation);
        }
        log.info("[RobotChooseManagerByIdleFirst] init stationBindList! list:{}", stationBindList);
    }

    /**
     * Returns the number of an initialized task starting at the inbound station bound to the given
     * outbound station, or null when the position has no binding or no such task waits. Start
     * nodes are compared ignoring case, and if several tasks match, the first met in the map's
     * iteration order wins, an order ConcurrentHashMap does not fix. checkRobotGroup also calls it
     * to tell whether a robot's own position still has a bound task waiting.
     */
    public String queryInTaskNo(String outStationPosition) {
        // Look up the inbound station bound to this outbound station
        String inStationPositionTask = stationBindList.get(outStationPosition);
        if (inStationPositionTask == null) {
            return null;
        }
        AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
        ConcurrentHashMap<String, TaskInfo> allInitTask = automaticTaskManager.getAllInitTaskMap();
        for (TaskInfo info : allInitTask.values()) {
            String startNode = info.getStartNode();
            if (startNode.equalsIgnoreCase(inStationPositionTask)) {
                return info.getTaskNo();
            }
        }
        return null;
    }

    /**
     * The same binding lookup without the task scan; checkRobotGroup uses it to turn a running
     * task's destination into the inbound station bound to it.
     */
    private String getInStationPosition(String outStationPosition) {
        return stationBindList.get(outStationPosition);
    }


    /**
     * Fills in routeDist of each candidate in place with one batch request to the route service.
     * Each request entry is keyed and named by the candidate's robotNameKey, so the answer for
     * "R1:T7:current" maps back to exactly that leg, while sourceRobotName carries the real robot
     * name. Failures and exceptions are only logged, leaving distances as they were.
     */
    private void calculateRobotList(ConcurrentHashMap<String, ChooseRobotInfo> chooseList) {
        try {
            long startTime = System.currentTimeMillis();
            // Calculate task list
            if (chooseList.isEmpty()) {
                return;
            }
            // Clearing ensures the request holds only the entries put in below, one per candidate.
            RobotRouteInfoRq infoRq = new RobotRouteInfoRq();
            infoRq.getTaskList().clear();
            for (ChooseRobotInfo robotInfo : chooseList.values()) {
                RobotRouteInfoDetails infoDetails = new RobotRouteInfoDetails();
                // Use the choose key as robot name
                infoDetails.setRobotName(robotInfo.getRobotNameKey());
                infoDetails.setSourceRobotName(robotInfo.getRobotName());
                infoDetails.setTaskNo(robotInfo.getTaskNo());
                infoDetails.setStartNode(robotInfo.getStartPosition());
                infoDetails.setDestNode(robotInfo.getEndPosition());
                infoDetails.setReq(UUIDUtils.createTimeUUID());
                // -1 marks "no distance yet"; a value still negative after the call is copied
                // back, left out of the log here and skipped by handleCost, so that pair cannot be
                // ranked this pass.
                infoDetails.setRouteDist(-1L);
                infoRq.getTaskList().put(robotInfo.getRobotNameKey(), infoDetails);
            }
            // Make a request for a cost calculation
            RequestToShuttle rq = SpringUtils.getBean(RequestToShuttle.class);
            // On a false return nothing is copied back, so candidates keep the routeDist they were
            // built with.
            boolean ret = rq.getRouteByShuttle(infoRq);
            if (ret == false) {
                return;
            }
            // Parsing cost data
            List<String> printList = new ArrayList<>();
            long maxDistance = 999999999999999L;
            // Results are read back from the same request object, so distances come only from what
            // getRouteByShuttle writes into infoRq's entries.
            for (RobotRouteInfoDetails infoDetails : infoRq.getTaskList().values()) {
                long routeDist = infoDetails.getRouteDist();
                String robotKey = infoDetails.getRobotName();
                // The distance, negative or not, is copied onto the candidate with the matching
                // key; a key not found in chooseList is ignored.
                ChooseRobotInfo chooseRobotInfo = chooseList.get(robotKey);
                if (chooseRobotInfo != null) {
                    chooseRobotInfo.setRouteDist(routeDist);
                }
                if (routeDist < 0) {
                    continue;
                }
                if (routeDist <= maxDistance) {
                    maxDistance = routeDist;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                sb.append("RobotNo:").append(robotKey).append(",");
                sb.append("RouteDist:").append(routeDist).append(",");
                sb.append("]");
                printList.add(sb.toString());
            }
            // The elapsed time covers both building the request and the route call.
            long endTime = System.currentTimeMillis();
            long spanTime = endTime - startTime;
            // Sorting the text lines gives a stable log order regardless of map iteration order.
            Collections.sort(printList);
            StringBuilder sb = new StringBuilder();
            sb.append("[calculateList:").append(infoRq.getTaskList().size()).append("]");
            sb.append("[calculateTime:").append(spanTime).append("ms]");
            sb.append(printList);
            log.info("[calculateRobotList] {}", sb);
        } catch (Exception e) {
            log.error("[RobotChooseManagerByIdleFirst.calculateRobotList] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * When an idle robot stands at an outbound station, send it the inbound task of the bound station first
     */
    public void handleStationBindTask() {
        // Runs before the cost-based pass so that a robot at an outbound station is offered its
        // bound inbound task directly, without route costs. Each match goes to handleSend as a
        // one-item list, so a failed send for one robot does not stop the loop over the others.
        try {
            List<RobotInfo> allRobotList = new ArrayList<>();
            // Set the robot list according to the operating mode
            setRobotListByRunMod(allRobotList);
            // Start processing the robots
            for (RobotInfo info : allRobotList) {
                String robotName = info.getRobotName();
                String robotPosition = info.getRobotPosition();
                String robotStatus = info.getRobotStatus();
                // Robots from setRobotListByRunMod are checked again against the standby status
                // name, ignoring case; only those take a bound task.
                String robotStandby = RobotState.ROBOT_STAND_BY.getStatusName();
                // If the robot is not idle, skip it
                if (!robotStatus.equalsIgnoreCase(robotStandby)) {
                    continue;
                }
                String queryInTaskNo = queryInTaskNo(robotPosition);
                if (queryInTaskNo != null) {
                    AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
                    // A null result skips this robot without sending anything.
                    TaskInfo taskInfo = automaticTaskManager.getTaskInfo(queryInTaskNo);
                    if (taskInfo == null) {
                        continue;
                    }
                    String taskNo = taskInfo.getTaskNo();
                    log.info("[RobotChooseManagerByIdleFirst] robot first get in task! [robotName:{}][taskNo:{}]",
                            robotName, taskNo);
                    // Only tasks in the initialization state are processed
                    int statusIndex = taskInfo.getTaskState().getStatusIndex();
                    if (statusIndex != TaskState.INITIALIZED.getStatusIndex()) {
                        continue;
                    }
                    // Pair the task with the robot
                    ChooseTaskInfo chooseTaskInfo = new ChooseTaskInfo();
                    // Only the robot name and task number are set, which is all handleSend reads.
                    chooseTaskInfo.setTaskNo(taskInfo.getTaskNo());
                    chooseTaskInfo.setRobotName(robotName);
                    List<ChooseTaskInfo> list = new ArrayList<>();
                    list.add(chooseTaskInfo);
                    // Send the task to the robot
                    handleSend(list);
                }
            }
        } catch (Exception e) {
            log.error("[handleStationBindTask] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Task execution according to the idle first principle
     * Idle first principle: prioritize idle robots, and remove cost-optimal tasks
     */
    public void handleTaskByIdleFirst() {
        // Steps run in a fixed order: binding pass, candidate building from a fresh robot list,
        // filtering, all-busy check, distance request, ranking, planned-robot marking and sending.
        // Any exception ends the pass with only its message logged.
        try {
            // Handle station bound tasks first
            RobotChooseManagerByIdleFirst chooseManagerByIdleFirst = SpringUtils.getBean(RobotChooseManagerByIdleFirst.class);
            chooseManagerByIdleFirst.handleStationBindTask();
            // The robot list is rebuilt after the binding pass, so a robot just locked there, if
            // it still appears, is treated as busy by the lock checks in createChooseList and
            // costRobotRunning.
            List<RobotInfo> allRobotList = new ArrayList<>();
            // Set the robot list according to the operating mode
            setRobotListByRunMod(allRobotList);
            ConcurrentHashMap<String, ChooseRobotInfo> allChooseList = new ConcurrentHashMap<>();
            // Read all initialized tasks
            AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
            // The same map object is passed to both candidate building and filtering, so both
            // steps work on one set of tasks.
            ConcurrentHashMap<String, TaskInfo> allInitTask = automaticTaskManager.getAllInitTaskMap();
            // Each robot adds one or two legs per initialized task; for example 3 unlocked robots
            // and 4 tasks give 12 entries, and locked robots add two per task.
            for (RobotInfo info : allRobotList) {
                createChooseList(info, allInitTask, allChooseList);
            }
            // Filter candidates by group and layer
            checkRobotGroup(allChooseList, allInitTask);
            // No available robots are found
            if (allChooseList.isEmpty()) {
                log.info("[RobotChooseManagerByIdleFirst] Can not found robot execute task!");
                return;
            }
            // All robots are busy
            if (costRobotRunning(allChooseList)) {
                // Returning here skips the route request when no candidate robot is free.
                return;
            }
            // Calculate cost
            calculateRobotList(allChooseList);
            List<ChooseTaskInfo> list = new ArrayList<>();
            // Calculate the best tasks
            handleCost(allChooseList, list);
            // Set the planned robot of the task
            setTaskPlannedRobot(list);
            // Start sending
            handleSend(list);
        } catch (Exception e) {
            log.error("[handleTaskByMixedNew] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Returns true when every distinct robot named in the candidates holds a task lock, so no
     * candidate could be sent this pass. Robots are counted once each via the name map, and
     * candidates with a null or empty name are left out. If no names remain, 0 locked is not below
     * size 0 and the result is also true. Example: candidates for R1 and R2 with only R1 locked
     * give 1 < 2, so false.
     */
    private boolean costRobotRunning(ConcurrentHashMap<String, ChooseRobotInfo> allChooseList) {
        int runningTaskRobot = 0;
        ConcurrentHashMap<String, String> robotList = new ConcurrentHashMap<>();
        for (ChooseRobotInfo info : allChooseList.values()) {
            String robotName = info.getRobotName();
            if (robotName == null || robotName.isEmpty()) {
                continue;
            }
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            RobotInfo robotInfo = robotManager.getRobotInfo(robotName);
            if (robotInfo == null) {
                // A robot unknown to the manager is still counted and logged under its bare name.
                robotList.put(robotName, robotName);
                continue;
            }
            String value = "[RobotName:" + robotName +
                    "][RobotGroup:" + robotInfo.getRobotGroup() +
                    "][RobotLayer:" + robotInfo.getRobotLayer() +
                    "]";
            robotList.put(robotName, value);
        }
        for (String robotNo : robotList.keySet()) {
            RobotLockManager robotLockManager = SpringUtils.getBean(RobotLockManager.class);
            boolean flag = robotLockManager.checkRobotOnTaskLock(robotNo);
            if (flag) {
                runningTaskRobot = runningTaskRobot + 1;
            }
        }
        int size = robotList.size();
        if (runningTaskRobot >= size) {
            List<String> printList = new ArrayList<>(robotList.values());
            Collections.sort(printList);
            log.info("[RobotChooseManagerByIdleFirst] current all robot is running! robotList:{}", printList);
            return true;
        }
        return false;
    }

    /**
     * Fills the given list by run_mode, compared ignoring case: "normal" and "out" add all idle
     * robots, "wait" adds idle robots on the layer configured for wait mode, and any other value
     * leaves the list empty, so both passes then find no robots.
     */
    private void setRobotListByRunMod(List<RobotInfo> allRobotList) {
        BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
        String runMode = basicConfigManger.getRun_mode();
        // Normal mode: Directly match all idle robots
        boolean isNormal = runMode.equalsIgnoreCase("normal");
        // Wait mode: only idle robots on the configured layer
        boolean isWait = runMode.equalsIgnoreCase("wait");
        // Out mode: all idle robots
        boolean isOut = runMode.equalsIgnoreCase("out");
        if (isNormal) {
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            List<RobotInfo> newList = robotManager.getAllIdleRobotInfo();
            allRobotList.addAll(newList);
        }
        if (isWait) {
            int currentValue = SpringUtils.getBean(BasicConfigManger.class).getWait_mode_choose_robot_layer();
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            List<RobotInfo> newList = robotManager.getAllIdleRobotInfoByLayer(currentValue);
            allRobotList.addAll(newList);
        }
        if (isOut) {
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            List<RobotInfo> newList = robotManager.getAllIdleRobotInfo();
            allRobotList.addAll(newList);
        }
    }

    /**
     * Turns candidate legs into one ChooseTaskInfo per robot and task, ranked for sending. Legs
     * are merged by "robotName-taskNo", so a locked robot's two legs add up: 30 from its position
     * to its current task's end plus 50 from there to the new task's start gives 80. The first leg
     * seen is stored itself and its routeDist is overwritten with the sum, so that object in
     * allChooseList changes too.
     */
    private void handleCost(ConcurrentHashMap<String, ChooseRobotInfo> allChooseList, List<ChooseTaskInfo> list) {
        try {
            ConcurrentHashMap<String, ChooseRobotInfo> newAllChooseList = new ConcurrentHashMap<>();
            // Sum the robot costs for the task
            for (ChooseRobotInfo info : allChooseList.values()) {
                long robotDistance = info.getRouteDist();
                if (robotDistance < 0) {
                    continue;
                }
                String robotName = info.getRobotName();
                String taskNo = info.getTaskNo();
                String key = robotName + "-" + taskNo;
                if (newAllChooseList.containsKey(key)) {
                    ChooseRobotInfo chooseRobotInfo = newAllChooseList.get(key);
                    long totalDist = chooseRobotInfo.getRouteDist() + info.getRouteDist();
                    chooseRobotInfo.setRouteDist(totalDist);
                } else {
                    newAllChooseList.put(key, info);
                }
            }
            for (ChooseRobotInfo info : newAllChooseList.values()) {
                ChooseTaskInfo chooseTaskInfo = new ChooseTaskInfo();
                chooseTaskInfo.setRobotName(info.getRobotName());
                chooseTaskInfo.setTaskNo(info.getTaskNo());
                chooseTaskInfo.setDistance(info.getRouteDist());
                chooseTaskInfo.setTaskPriority(info.getTaskPriority());
                list.add(chooseTaskInfo);
            }
            // The name-sorted order is only for this log; the sort below replaces it.
            boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isMixed_cost_print();
            if (currentStatus) {
                list.sort(Comparator.comparing(ChooseTaskInfo::getRobotName));
                log.info("[handleCost] task list:{}", list);
            }
            // Higher taskPriority first, then shorter distance: (priority 5, 100) ranks before (3,
            // 10), and within priority 3 a distance of 10 ranks before 40. handleSend dispatches
            // greedily in this order.
            list.sort(Comparator.comparingLong(ChooseTaskInfo::getTaskPriority).reversed()
                    .thenComparingLong(ChooseTaskInfo::getDistance));
        } catch (Exception e) {
            log.error("[handleCost] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Builds candidate legs for one robot against every initialized task. A robot without a task
     * lock gets one leg keyed "robot:task" from its position to the task's start. A locked robot
     * gets two legs through createDoubleChooseRobot, routed via the destination of the task it is
     * running, so its cost includes finishing that work.
     */
    private void createChooseList(RobotInfo info,
                                  ConcurrentHashMap<String, TaskInfo> allInitTask,
                                  ConcurrentHashMap<String, ChooseRobotInfo> allChooseList) {
        try {
            String robotNo = info.getRobotName();
            String robotPosition = info.getRobotPosition();
            // Calculate the costs for all tasks by robot
            for (TaskInfo taskInfo : allInitTask.values()) {
                // Check the robot to see if it is already running
                RobotLockManager robotLockManager = SpringUtils.getBean(RobotLockManager.class);
                boolean flag = robotLockManager.checkRobotOnTaskLock(robotNo);
                if (flag) {
                    // The lock entry supplies the number of the task the robot is running.
                    VoTaskRobotStatusLock robotOnTask = robotLockManager.getRobotOnTask(robotNo);
                    String robotOnTaskTaskNo = robotOnTask.getTaskNo();
                    // Get the current end position of the task
                    AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
                    TaskInfo currentTaskInfo = automaticTaskManager.getTaskInfo(robotOnTaskTaskNo);
                    if (currentTaskInfo != null) {
                        String currentTaskEndPosition = currentTaskInfo.getDestNode();
                        // Fill in the cost data
                        createDoubleChooseRobot(taskInfo, robotNo, robotPosition, currentTaskEndPosition, allChooseList);
                    }
                    // Get the end position of the robot's auto task
                    RobotAutoTaskManager robotAutoTaskManager = SpringUtils.getBean(RobotAutoTaskManager.class);
                    // Both calls build the same keys, and createDoubleChooseRobot returns once the
                    // ":current" key exists, so the auto task's destination is used only when the
                    // first call added nothing, for instance when the running task is not found in
                    // the automatic task manager.
                    RobotAutoTaskInfo autoTaskInfo = robotAutoTaskManager.getRobotAutoTaskInfo(robotNo);
                    if (autoTaskInfo != null) {
                        String currentTaskEndPosition = autoTaskInfo.getDestNode();
                        // Fill in the cost data
                        createDoubleChooseRobot(taskInfo, robotNo, robotPosition, currentTaskEndPosition, allChooseList);
                    }
                } else {
                    String taskNo = taskInfo.getTaskNo();
                    String robotNameKey = robotNo + ":" + taskNo;
                    String startNode = taskInfo.getStartNode();
                    ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
                    chooseRobotInfo.setRobotNameKey(robotNameKey);
                    chooseRobotInfo.setRobotName(robotNo);
                    chooseRobotInfo.setStartPosition(robotPosition);
                    chooseRobotInfo.setEndPosition(startNode);
                    chooseRobotInfo.setTaskNo(taskInfo.getTaskNo());
                    chooseRobotInfo.setTaskPriority(taskInfo.getPriority());
                    chooseRobotInfo.setRemark(robotNameKey);
                    allChooseList.put(robotNameKey, chooseRobotInfo);
                }
            }
        } catch (Exception e) {
            log.error("[createChooseList] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Adds two legs for a busy robot and one task: "robot:task:current" from the robot's position
     * to currentTaskEndPosition, and "robot:task" from there to the task's start node. Both carry
     * the same robot name, task number and priority, so handleCost sums them and checkRobotGroup
     * removes them together.
     */
    private void createDoubleChooseRobot(TaskInfo taskInfo, String robotNo, String robotPosition,
                                         String currentTaskEndPosition,
                                         ConcurrentHashMap<String, ChooseRobotInfo> allChooseList) {
        try {
            // Cost from the robot position to the end of its current task
            String taskNo = taskInfo.getTaskNo();
            String currentKey = robotNo + ":" + taskNo + ":current";
            ChooseRobotInfo currentChooseInfo = new ChooseRobotInfo();
            currentChooseInfo.setRobotNameKey(currentKey);
            currentChooseInfo.setRobotName(robotNo);
            currentChooseInfo.setStartPosition(robotPosition);
            currentChooseInfo.setEndPosition(currentTaskEndPosition);
            currentChooseInfo.setTaskNo(taskInfo.getTaskNo());
            currentChooseInfo.setRemark(currentKey);
            currentChooseInfo.setTaskPriority(taskInfo.getPriority());
            // An existing ":current" key means an earlier call already handled this robot and
            // task, so nothing is added or replaced.
            if (allChooseList.containsKey(currentKey)) {
                return;
            }
            allChooseList.put(currentKey, currentChooseInfo);
            // Calculate the cost based on the target of the current task
            String robotNameKey = robotNo + ":" + taskNo;
            ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
            chooseRobotInfo.setRobotNameKey(robotNameKey);
            chooseRobotInfo.setRobotName(robotNo);
            chooseRobotInfo.setStartPosition(currentTaskEndPosition);
            chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
            chooseRobotInfo.setTaskNo(taskInfo.getTaskNo());
            chooseRobotInfo.setRemark(robotNameKey);
            chooseRobotInfo.setTaskPriority(taskInfo.getPriority());
            // An existing "robot:task" entry is kept as is rather than overwritten.
            if (allChooseList.containsKey(robotNameKey)) {
                return;
            }
            allChooseList.put(robotNameKey, chooseRobotInfo);
        } catch (Exception e) {
            log.error("[createDoubleChooseRobot] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Sends in list order, giving each robot at most one task and each task at most one robot per
     * call. Example with [(R1,T1),(R2,T1),(R1,T2),(R2,T2)]: R1 gets T1, the next two entries are
     * skipped because T1 and R1 are taken, and R2 gets T2.
     */
    private void handleSend(List<ChooseTaskInfo> list) {
        try {
            List<String> chooseRobotList = new ArrayList<>();
            List<String> chooseTaskList = new ArrayList<>();
            for (ChooseTaskInfo info : list) {
                String robotName = info.getRobotName();
                String taskNo = info.getTaskNo();
                // These checks come before the lock check, so a robot locked earlier in this same
                // loop is skipped rather than ending the loop.
                if (chooseRobotList.contains(robotName)) {
                    continue;
                }
                if (chooseTaskList.contains(taskNo)) {
                    continue;
                }
                // Check the robot to see if it is already running; stop sending if so
                RobotLockManager robotLockManager = SpringUtils.getBean(RobotLockManager.class);
                boolean flag = robotLockManager.checkRobotOnTaskLock(robotName);
                // A locked robot ends the whole call, not just this entry, so later entries for
                // other robots are not sent this time.
                if (flag) {
                    return;
                }
                // Perform tasks
                AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
                TaskInfo taskInfo = automaticTaskManager.getTaskInfo(taskNo);
                SendRobotTaskManager sendRobotTaskManager = SpringUtils.getBean(SendRobotTaskManager.class);
                boolean ret = sendRobotTaskManager.sendShuttleTask(taskInfo, robotName);
                // The lock added on success is what createChooseList, costRobotRunning and the
                // check above read, so on later passes this robot is treated as busy until its
                // lock is removed.
                if (ret) {
                    chooseRobotList.add(robotName);
                    chooseTaskList.add(taskNo);
                    // Update the task system
                    taskInfo.setTaskState(TaskState.DISPATCHED);
                    taskInfo.setRobotName(robotName);

                    // Locks the robot
                    VoTaskRobotStatusLock robotStatusLock = new VoTaskRobotStatusLock();
                    robotStatusLock.setTaskNo(taskNo);
                    robotStatusLock.setRobotName(robotName);
                    robotLockManager.addRobotOnTaskLock(robotName, robotStatusLock);

                    // Database operation
                    DatabaseManagerByBusinessTask databaseManagerByBusinessTask = SpringUtils.getBean(DatabaseManagerByBusinessTask.class);
                    databaseManagerByBusinessTask.updateTaskRobot(taskNo, robotName);
                } else {
                    // If sending failed, skip this robot and task afterwards
                    chooseRobotList.add(robotName);
                    chooseTaskList.add(taskNo);
                }
            }
        } catch (Exception e) {
            log.error("[handleSend] Catch on exception:{}", e.getMessage());
        }
    }


    /**
     * Filter the robot candidates according to the task group and layer
     */
    private void checkRobotGroup(ConcurrentHashMap<String, ChooseRobotInfo> allChooseList,
                                 ConcurrentHashMap<String, TaskInfo> allInitTask) {
        // Removes candidates that must not be sent this pass, changing allChooseList in place. A
        // task starting at the inbound station bound to a running task's destination is dropped
        // for every robot. For other tasks a leg is dropped when the task has a group the robot's
        // group does not match, when the group matches but the robot's own position has a bound
        // task waiting, or, in out mode with current-layer choice on, when the robot's layer
        // differs from the task's start floor. Legs whose robot is unknown to the manager are
        // kept.
        try {
            if (allInitTask.isEmpty()) return;

            // 预处理运行中的入库目的地
            Set<String> ignoredStations = new LinkedHashSet<>();
            TaskInfoMonitor taskInfoMonitor = SpringUtils.getBean(TaskInfoMonitor.class);
            // Example: with binding A1 to B1 and a running task ending at A1, B1 is collected and
            // any initialized task starting at B1 is held back.
            for (TaskInfo task : taskInfoMonitor.getAllRunningTask()) {
                String position = getInStationPosition(task.getDestNode());
                if (position != null) ignoredStations.add(position);
            }

            // 日志容器（去重）
            Set<String> ignoredTasks = new LinkedHashSet<>();
            Set<String> groupMismatches = new LinkedHashSet<>();
            Set<String> layerMismatches = new LinkedHashSet<>();
            Set<String> noGroupTasks = new LinkedHashSet<>();

            BasicConfigManger config = SpringUtils.getBean(BasicConfigManger.class);
            boolean isOutMode = "out".equalsIgnoreCase(config.getRun_mode());
            boolean checkLayer = isOutMode && config.isOut_mode_choose_current_layer_robot();

            for (TaskInfo task : allInitTask.values()) {
                String taskNo = task.getTaskNo();
                String startNode = task.getStartNode();
                String taskGroup = task.getTaskGroup();

                // 跳过等待入库点的任务
                if (ignoredStations.contains(startNode)) {
                    log.info("[checkRobotGroup] Ignore task! Waiting other robot [{}][{}]", taskNo, startNode);
                    // Matching keys are collected only for the log; removeIf then drops every leg
                    // of the task, compared ignoring case.
                    allChooseList.forEach((key, info) -> {
                        if (taskNo.equalsIgnoreCase(info.getTaskNo())) {
                            ignoredTasks.add(key);
                        }
                    });
                    allChooseList.entrySet().removeIf(entry ->
                            taskNo.equalsIgnoreCase(entry.getValue().getTaskNo()));
                    continue;
                }

                allChooseList.entrySet().removeIf(entry -> {
                    ChooseRobotInfo info = entry.getValue();
                    // Legs for other tasks return false and stay untouched by this task's rules.
                    if (!taskNo.equals(info.getTaskNo())) return false;

                    RobotInfo robot = SpringUtils.getBean(RobotManager.class)
                            .getRobotInfo(info.getRobotName());
                    if (robot == null) return false;

                    boolean shouldRemove = false;

                    // 分组匹配校验（含有效性）
                    if (taskGroup != null && !taskGroup.isEmpty()) {
                        // The comparison ignores case; a robot with a null group never equals a
                        // non-empty task group, so its leg is removed.
                        boolean isGroupMismatch = !taskGroup.equalsIgnoreCase(robot.getRobotGroup());
                        if (isGroupMismatch) {
                            groupMismatches.add(entry.getKey() + "-[robotGroup:" + robot.getRobotGroup() +
                                    "][taskGroup:" + taskGroup + "]");
                            shouldRemove = true;
                        } else {
                            //判断此小车是不是有其它任务
                            boolean hasOtherTask = SpringUtils.getBean(RobotChooseManagerByIdleFirst.class)
                                    .queryInTaskNo(robot.getRobotPosition()) != null;
                            if (hasOtherTask) {
                                groupMismatches.add(entry.getKey() + "-[robotName:" + robot.getRobotName() + "] needs to perform other tasks!");
                                shouldRemove = true;
                            }
                        }
                    } else {
                        // Tasks without a group pass the group rule for every robot; they are only
                        // collected for the log.
                        noGroupTasks.add(taskNo);
                    }

                    // 楼层匹配校验
                    boolean layerMismatch = checkLayer &&
                            robot.getRobotLayer().intValue() != task.getStartFloor();
                    if (layerMismatch) {
                        layerMismatches.add(entry.getKey() + "-[taskLayer:" + task.getStartFloor() +
                                "][robotLayer:" + robot.getRobotLayer() + "]");
                        shouldRemove = true;
                    }

                    return shouldRemove;
                });
            }

            // 结构化日志输出（排序后输出）
            if (config.isMixed_cost_print()) {
                logFilteredInfo("Ignored tasks", ignoredTasks);
                logFilteredInfo("ignore Group mismatches", groupMismatches);
                logFilteredInfo("ignore Layer mismatches", layerMismatches);
                logFilteredInfo("ignore Tasks without group", noGroupTasks);
            }

        } catch (Exception e) {
            log.error("[checkRobotGroup] Exception: {}", e.getMessage());
        }
    }

    // 通用日志格式化方法
    private void logFilteredInfo(String message, Collection<String> items) {
        // TreeSet drops duplicates and sorts in natural string order, so log lines are stable
        // across passes; an empty set logs nothing.
        if (!items.isEmpty()) {
            List<String> sorted = new ArrayList<>(new TreeSet<>(items));
            log.info("[checkRobotGroup] {}: {}", message, sorted);
        }
    }


    /**
     * Marks each task with the robot of its shortest summed distance as planned robot; for example
     * T1 with R1 at 80 and R2 at 40 gets R2. groupingBy builds new per-task lists, so sorting them
     * leaves the ranked list passed in unchanged for handleSend.
     */
    private void setTaskPlannedRobot(List<ChooseTaskInfo> list) {
        Map<String, List<ChooseTaskInfo>> newDataCountList = list.stream()
                .collect(Collectors.groupingBy(ChooseTaskInfo::getTaskNo));
        for (Map.Entry<String, List<ChooseTaskInfo>> entry : newDataCountList.entrySet()) {
            List<ChooseTaskInfo> infoList = entry.getValue();
            if (infoList.isEmpty()) {
                continue;
            }
            infoList.sort(Comparator.comparingLong(ChooseTaskInfo::getDistance));
            ChooseTaskInfo nearest = infoList.iterator().next();
            String robotName = nearest.getRobotName();
            String taskNo = nearest.getTaskNo();
            // A null or empty robot name stops the whole method, so tasks not yet visited keep
            // their previous planned robot.
            if (robotName == null || robotName.isEmpty()) {
                return;
            }
            AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
            TaskInfo taskInfo = automaticTaskManager.getTaskInfo(taskNo);
            // A task missing from the manager is skipped without error.
            if (taskInfo != null) {
                taskInfo.setPlannedRobotName(robotName);
            }
        }
    }
}
