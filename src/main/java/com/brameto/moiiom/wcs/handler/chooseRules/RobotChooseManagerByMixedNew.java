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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * The RobotChooseManagerByMixedNew class is a Spring component responsible for managing the selection of robots
 * for task execution based on various criteria. It handles the assignment of tasks to robots considering factors
 * such as task priority, robot availability, and proximity.
 *
 */
@Component
public class RobotChooseManagerByMixedNew {

    private final static Logger log = LoggerFactory.getLogger(RobotChooseManagerByMixedNew.class);

    /**
     * The map is keyed by out station, with the paired in station as value.
     */
    private final ConcurrentHashMap<String,String> stationBindList = new ConcurrentHashMap<>();

    /**
     * The format is "out:in" pairs separated by commas; for example, "A1:B1,A2:B2" binds A1 to B1
     * and A2 to B2. Parts are not trimmed, so spaces become part of the names.
     */
    @Value("${station.bind_list}")
    private String stationBindListValue;

    /**
     * Initializes the RobotChooseManagerByMixedNew component.
     *
     * This method is executed once the component is fully initialized. It populates the `stationBindList` with
     * station pairs based on the configuration provided in the `station.bind_list` property.
     *
     */
    @PostConstruct
    private void init(){
        // An empty value leaves no bindings, so queryInTaskNo always returns null and station-bind
        // dispatch never fires.
        if(stationBindListValue == null || stationBindListValue.isEmpty()){
            log.error("[RobotChooseManagerByMixedNew] station bind list is null!");
            return;
        }
        String[] values = stationBindListValue.split(",");
        for(String bind:values){
            String[] stationBindV = bind.split(":");
            // An entry without ":" is skipped. Extra parts after the second are ignored, and a
            // repeated out station keeps its last pair.
            if(stationBindV.length < 2){
                log.error("[RobotChooseManagerByMixedNew] station Bind Value is error!");
                continue;
            }

            String outStation = stationBindV[0];
            String inStation = stationBindV[1];
            stationBindList.put(outStation, inStation);
        }

        log.info("[RobotChooseManagerByMixedNew] init stationBindList! list:{}", stationBindList);
    }

    /**
     * Queries for an in-task based on the provided out station position.
     *
     * This method retrieves the paired in station position from the `stationBindList` corresponding to the given
     * out station position. It then checks for any tasks currently initialized with a start node that matches
     * the found in station position, returning the corresponding task number if such a task exists.
     *
     * @param outStationPosition The position of the out station for which to query an in-task.
     * @return The task number if a matching task is found, or `null` if no matching task is found.
     */
    public String queryInTaskNo(String outStationPosition){
        String inStationPositionTask = getInStationPosition(outStationPosition);
        // This is null when the position is not a configured out station.
        if(inStationPositionTask == null){
            return null;
        }

        AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
        ConcurrentHashMap<String, TaskInfo> allInitTask = automaticTaskManager.getAllInitTaskMap();
        for(TaskInfo info: allInitTask.values()){
            String startNode = info.getStartNode();
            // Start nodes match ignoring case. When several initialized tasks start at the same in
            // station, the first one found in map iteration order wins.
            if(startNode.equalsIgnoreCase(inStationPositionTask)){
                return info.getTaskNo();
            }
        }

        return null;
    }

    /**
     * Get in station position corresponding to the given out station position.
     *
     * @param outStationPosition The position of the out station for which to query an in-task.
     * @return Get in station position.
     */
    private String getInStationPosition(String outStationPosition){
        // The lookup is exact and case-sensitive on the out station name.
        return stationBindList.get(outStationPosition);
    }

    /**
     * Calculates and updates the route distance for each robot in the given list based on their start and end positions.
     * The method processes a list of chooseRobotInfo, requests route calculations from the shuttle system,
     * logs the results, and updates each robot's information with the calculated route distance.
     *
     * @param chooseList A map of robot information objects to process. Each object contains details
     *                   about the robot, including start and end positions.
     */
    private void calculateRobotList(ConcurrentHashMap<String,ChooseRobotInfo> chooseList){
        try{
            long startTime = System.currentTimeMillis();
            if(chooseList.isEmpty()){
                return;
            }

            RobotRouteInfoRq infoRq = new RobotRouteInfoRq();
            infoRq.getTaskList().clear();

            for(ChooseRobotInfo robotInfo:chooseList.values()){
                RobotRouteInfoDetails infoDetails = new RobotRouteInfoDetails();
                infoDetails.setRobotName(robotInfo.getRobotNameKey());
                infoDetails.setSourceRobotName(robotInfo.getRobotName());
                infoDetails.setTaskNo(robotInfo.getTaskNo());
                infoDetails.setStartNode(robotInfo.getStartPosition());
                infoDetails.setDestNode(robotInfo.getEndPosition());
                infoDetails.setReq(UUIDUtils.createTimeUUID());
                // -1 stands for no route. An entry the shuttle leaves unfilled stays negative, and
                // handleCost then drops that robot for the task.
                infoDetails.setRouteDist(-1L);
                // Entries are keyed by robotNameKey, so a chained robot's two legs for the same
                // task go out as separate routes.
                infoRq.getTaskList().put(robotInfo.getRobotNameKey(), infoDetails);
            }
            RequestToShuttle requestToShuttle = SpringUtils.getBean(RequestToShuttle.class);
            boolean ret = requestToShuttle.getRouteByShuttle(infoRq);
            // On a failed request no distance is written back, and the candidates keep the values
            // they were built with.
            if(!ret){
                return;
            }

            List<String> printList = new ArrayList<>();
            long maxDistance = 999999999999999L;
            for(RobotRouteInfoDetails infoDetails:infoRq.getTaskList().values()){
                long routeDist = infoDetails.getRouteDist();
                String robotKey = infoDetails.getRobotName();
                // Results come back keyed by robotNameKey, carried in the robot name field.
                // Negative distances are stored too, so handleCost can rule the pair out.
                ChooseRobotInfo chooseRobotInfo = chooseList.get(robotKey);
                if(chooseRobotInfo != null){
                    chooseRobotInfo.setRouteDist(routeDist);
                }
                if(routeDist < 0){
                    continue;
                }

                if(routeDist <= maxDistance){
                    maxDistance = routeDist;
                }

                StringBuilder sb = new StringBuilder();
                sb.append("[");
                sb.append("RobotNo:").append(robotKey).append(",");
                sb.append("RouteDist:").append(routeDist).append(",");
                sb.append("]");
                printList.add(sb.toString());
            }

            long endTime = System.currentTimeMillis();
            long spanTime = endTime - startTime;
            Collections.sort(printList);

            StringBuilder sb = new StringBuilder();
            sb.append("[calculateList:").append(infoRq.getTaskList().size()).append("]");
            sb.append("[calculateTime:").append(spanTime).append("ms]");
            sb.append(printList);
            log.info("[calculateRobotList] {}", sb);
        }catch (Exception e){
            log.error("[RobotChooseManagerByMixed.calculateRobotList] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * The handleStationBindTask method is responsible for processing tasks related to specific station bindings.
     */
    public void handleStationBindTask(){
        try {
            List<RobotInfo> allRobotList = new ArrayList<>();
            setRobotListByRunMod(allRobotList);

            for(RobotInfo info:allRobotList){
                String robotName = info.getRobotName();
                String robotPosition = info.getRobotPosition();
                String robotStatus = info.getRobotStatus();
                String robotStandby = RobotState.ROBOT_STAND_BY.getStatusName();
                // Only standby robots take a bound in task.
                if(!robotStatus.equalsIgnoreCase(robotStandby)){
                    continue;
                }

                String queryInTaskNo = queryInTaskNo(robotPosition);
                if(queryInTaskNo == null){
                    continue;
                }
                AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
                TaskInfo taskInfo = automaticTaskManager.getTaskInfo(queryInTaskNo);
                if(taskInfo == null){
                    continue;
                }

                String taskNo = taskInfo.getTaskNo();
                log.info("[handleTaskByMixedNew] robot first get in task! [robotName:{}][taskNo:{}]", robotName, taskNo);
                int statusIndex = taskInfo.getTaskState().getStatusIndex();
                // Only initialized tasks are sent. The log line above is written before this
                // check.
                if(statusIndex != TaskState.INITIALIZED.getStatusIndex()){
                    continue;
                }

                ChooseTaskInfo chooseTaskInfo = new ChooseTaskInfo();
                chooseTaskInfo.setTaskNo(taskInfo.getTaskNo());
                chooseTaskInfo.setRobotName(robotName);
                List<ChooseTaskInfo> list = new ArrayList<>();
                list.add(chooseTaskInfo);
                // A one-entry list is sent per robot. handleSend still refuses a robot that
                // already holds a task lock.
                handleSend(list);
            }
        }catch (Exception e){
            log.error("[handleStationBindTask] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Calculate task execution cost and prize.
     *
     * This method handles the selection and assignment of tasks to available robots in a mixed
     * operational mode. It involves creating a list of robots that are eligible to handle
     * tasks based on the current robot run mode, task priority, and availability.
     * The route distances are then calculated, and the assignment and task execution are sent
     * to the appropriate task managers.
     */
    public void handleTaskByMixedNew() {
        try {
            RobotChooseManagerByMixedNew robotChooseManagerByMixedNew = SpringUtils.getBean(RobotChooseManagerByMixedNew.class);
            // This runs before candidates are built, so robots given a bound task already hold a
            // lock. The ranking pass then treats them as busy, and handleSend skips them.
            robotChooseManagerByMixedNew.handleStationBindTask();

            List<RobotInfo> allRobotList = new ArrayList<>();
            setRobotListByRunMod(allRobotList);

            ConcurrentHashMap<String,ChooseRobotInfo> allChooseList = new ConcurrentHashMap<>();
            AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
            ConcurrentHashMap<String, TaskInfo> allInitTask = automaticTaskManager.getAllInitTaskMap();

            for (RobotInfo info:allRobotList) {
                createChooseList(info, allInitTask, allChooseList);
            }

            // Filtering runs before the empty check because it can remove every candidate.
            checkRobotGroup(allChooseList, allInitTask);
            if(allChooseList.isEmpty()){
                log.info("[handleTaskByMixedNew] Can not found robot execute task!");
                return;
            }

            // When this returns true, no route is requested and nothing is sent this round.
            boolean flag = costRobotRunning(allChooseList);
            if(flag){
                return;
            }

            calculateRobotList(allChooseList);

            List<ChooseTaskInfo> list = new ArrayList<>();
            handleCost(allChooseList, list);
            // setTaskPlannedRobot groups into new lists, so it leaves the order that handleSend
            // follows untouched.
            setTaskPlannedRobot(list);
            handleSend(list);

        }catch (Exception e){
            log.error("[handleTaskByMixedNew] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Determine whether executable robots are already executing tasks.
     *
     * @param allChooseList A map containing information about all chosen robots.
     * @return Whether all candidate robots are already running tasks.
     */
    private boolean costRobotRunning(ConcurrentHashMap<String,ChooseRobotInfo> allChooseList){
        int runningTaskRobot = 0;
        ConcurrentHashMap<String, String> robotList = new ConcurrentHashMap<>();
        for (ChooseRobotInfo info:allChooseList.values()){
            String robotName = info.getRobotName();
            if(robotName == null || robotName.isEmpty()){
                continue;
            }

            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            RobotInfo robotInfo = robotManager.getRobotInfo(robotName);
            if(robotInfo != null){
                String value = "[RobotName:" + robotName + "]" + "[RobotGroup:" + robotInfo.getRobotGroup() + "]"
                        + "[RobotLayer:" + robotInfo.getRobotLayer() + "]";
                robotList.put(robotName, value);
            }else{
                robotList.put(robotName, robotName);
            }
        }

        // Counting is per robot, not per candidate entry, since robotList is keyed by name.
        for(String robotNo:robotList.keySet()){
            RobotLockManager robotLockManager = SpringUtils.getBean(RobotLockManager.class);
            boolean flag = robotLockManager.checkRobotOnTaskLock(robotNo);
            if(flag){
                runningTaskRobot += 1;
            }
        }

        int size = robotList.size();
        // This returns true when every distinct candidate robot holds a task lock, so the caller
        // skips the shuttle route request; handleSend would send to none of them. With no named
        // candidate at all, 0 >= 0 also returns true.
        if(runningTaskRobot >= size){
            List<String> printList = new ArrayList<>(robotList.values());
            Collections.sort(printList);
            log.info("[handleTaskByMixedNew] current all robot is running! robotList:{}", printList);
            return true;
        }

        return false;
    }

    /**
     * Sets the list of robots to be used based on the current run mode.
     *
     * This method determines the current run mode from the BasicConfigManger and adds the
     * corresponding robots to the provided list (allRobotList). It handles three modes:
     * - "normal": Adds all normal robots.
     * - "wait": Adds all idle robots in a specified layer.
     * - "out": Adds all normal robots.
     *
     * @param allRobotList The list to which the selected robots will be added.
     */
    private void setRobotListByRunMod(List<RobotInfo> allRobotList) {
        BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
        String runMode = basicConfigManger.getRun_mode();
        // Mode names compare ignoring case. "normal" and "out" load the same robots; out mode
        // differs only in the layer rule in checkRobotGroup. Any other mode loads no robots, so
        // nothing is scheduled.
        boolean isNormal = runMode.equalsIgnoreCase("normal");
        boolean isWait = runMode.equalsIgnoreCase("wait");
        boolean isOut = runMode.equalsIgnoreCase("out");
        if (isNormal) {
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            List<RobotInfo> newList = robotManager.getAllNormalRobotInfo();
            allRobotList.addAll(newList);
        }

        if (isWait) {
            // Wait mode takes only idle robots of the configured layer.
            int currentValue = basicConfigManger.getWait_mode_choose_robot_layer();
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            List<RobotInfo> newList = robotManager.getAllIdleRobotInfoByLayer(currentValue);
            allRobotList.addAll(newList);
        }

        if (isOut) {
            RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
            List<RobotInfo> newList = robotManager.getAllNormalRobotInfo();
            allRobotList.addAll(newList);
        }
    }


    /**
     * Process the distance and priority of task execution.
     *
     * @param allChooseList A list containing available task execution information.
     * @param list A list of best task execution information.
     */
    private void handleCost(ConcurrentHashMap<String,ChooseRobotInfo> allChooseList,
                              List<ChooseTaskInfo> list){
        try {
            ConcurrentHashMap<String, ChooseRobotInfo> newAllChooseList = new ConcurrentHashMap<>();
            for (ChooseRobotInfo info : allChooseList.values()) {
                long robotDistance = info.getRouteDist();
                String robotName = info.getRobotName();
                String taskNo = info.getTaskNo();
                // The "-" key merges the ":current" leg and the follow-on leg of a chained
                // candidate into one entry. The stored objects are the same ones held in
                // allChooseList, so their route distance is overwritten with the sum.
                String key = robotName + "-" + taskNo;

                if (robotDistance < 0) {
                    newAllChooseList.put(key, info); // an unreachable leg rules the robot out for this task
                    continue;
                }

                if(newAllChooseList.containsKey(key)){
                    ChooseRobotInfo chooseRobotInfo = newAllChooseList.get(key);
                    // Legs of one robot for one task share this key and add up. For example, a
                    // chained robot 120 away from its current destination, which lies 80 from the
                    // task start, totals 200. A negative leg on either side leaves the sum at -1,
                    // so the pair is dropped below.
                    long totalDist = chooseRobotInfo.getRouteDist() < 0 ? -1 : chooseRobotInfo.getRouteDist() + info.getRouteDist();
                    chooseRobotInfo.setRouteDist(totalDist);
                    continue;
                }

                newAllChooseList.put(key, info);
            }


            for (ChooseRobotInfo info : newAllChooseList.values()) {
                if (info.getRouteDist() < 0) {
                    continue;
                }
                ChooseTaskInfo chooseTaskInfo = new ChooseTaskInfo();
                chooseTaskInfo.setRobotName(info.getRobotName());
                chooseTaskInfo.setTaskNo(info.getTaskNo());
                chooseTaskInfo.setDistance(info.getRouteDist());
                chooseTaskInfo.setTaskPriority(info.getTaskPriority());
                list.add(chooseTaskInfo);
            }

            BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
            boolean currentStatus = basicConfigManger.isMixed_cost_print();
            if(currentStatus) {
                // This sort is only for the log. The sort below decides the order, but it keeps
                // this one as the tie-breaker.
                list.sort(Comparator.comparing(ChooseTaskInfo::getRobotName));
                log.info("[handleCost] task list:{}", list);
            }
            // This is the final dispatch order: higher priority first, then shorter distance, so
            // priority 5 at 300 comes before priority 3 at 10. List.sort is stable. When the print
            // sort above ran, ties keep robot-name order; otherwise they keep the map's iteration
            // order.
            list.sort(Comparator.comparingLong(ChooseTaskInfo::getTaskPriority).reversed()
                    .thenComparingLong(ChooseTaskInfo::getDistance));

        }catch (Exception e){
            // When an exception is caught here, the list may hold a partial or unsorted result,
            // and the caller still sends from it.
            log.error("[handleCost] Catch on exception:{}", e.getMessage());
        }

    }

    /**
     * The createChooseList method is responsible for generating a list of selectable robots based on their availability and task assignment status.
     *
     * @param info A RobotInfo object containing details about a robot's current status and position.
     * @param allInitTask A ConcurrentHashMap of initialized tasks.
     * @param allChooseList A ConcurrentHashMap of currently chosen robots.
     */
    private void createChooseList(RobotInfo info,
                                    ConcurrentHashMap<String, TaskInfo> allInitTask,
                                    ConcurrentHashMap<String, ChooseRobotInfo> allChooseList){
        try {
            String robotNo = info.getRobotName();
            String robotPosition = info.getRobotPosition();
            for (TaskInfo taskInfo : allInitTask.values()) {
                RobotLockManager robotLockManager = SpringUtils.getBean(RobotLockManager.class);
                boolean flag = robotLockManager.checkRobotOnTaskLock(robotNo);
                if(flag){
                    // A robot holding a task lock is offered as a chained candidate. Its route
                    // runs from its position to where its current work ends, then on to this
                    // task's start.
                    VoTaskRobotStatusLock robotOnTask = robotLockManager.getRobotOnTask(robotNo);
                    String robotOnTaskTaskNo = robotOnTask.getTaskNo();
                    AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
                    TaskInfo currentTaskInfo = automaticTaskManager.getTaskInfo(robotOnTaskTaskNo);
                    if(currentTaskInfo != null){
                        String currentTaskEndPosition = currentTaskInfo.getDestNode();
                        createDoubleChooseRobot(taskInfo, robotNo, robotPosition, currentTaskEndPosition, allChooseList);
                    }

                    RobotAutoTaskManager robotAutoTaskManager = SpringUtils.getBean(RobotAutoTaskManager.class);
                    RobotAutoTaskInfo autoTaskInfo = robotAutoTaskManager.getRobotAutoTaskInfo(robotNo);
                    if(autoTaskInfo != null) {
                        String currentTaskEndPosition = autoTaskInfo.getDestNode();
                        // When both a current task and an auto task are found, this second call
                        // finds the ":current" key already present and adds nothing, so the
                        // current task's destination wins. With neither found, the robot is no
                        // candidate for this task.
                        createDoubleChooseRobot(taskInfo, robotNo, robotPosition, currentTaskEndPosition, allChooseList);
                    }

                    continue;
                }

                String taskNo = taskInfo.getTaskNo();
                // This is the same key as the chained follow-on leg, so for a given task a robot
                // is either a single-leg or a chained candidate.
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
        }catch (Exception e){
            log.error("[createChooseList] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Create the current task choose robot.
     *
     * @param taskInfo Task information object.
     * @param robotNo Robot name.
     * @param robotPosition Robot position.
     * @param currentTaskEndPosition The last position of the robot.
     * @param allChooseList A ConcurrentHashMap of currently chosen robots.
     */
    private void createDoubleChooseRobot(TaskInfo taskInfo, String robotNo, String robotPosition, String currentTaskEndPosition,
                                             ConcurrentHashMap<String, ChooseRobotInfo> allChooseList){
        try {
            //Temporary task execution robot
            String taskNo = taskInfo.getTaskNo();
            // There are two legs under one robot and task: robot position to current destination
            // (":current"), then current destination to the task start. handleCost adds them.
            String currentKey = robotNo + ":" + taskNo + ":current";
            ChooseRobotInfo currentChooseInfo = new ChooseRobotInfo();
            currentChooseInfo.setRobotNameKey(currentKey);
            currentChooseInfo.setRobotName(robotNo);
            currentChooseInfo.setStartPosition(robotPosition);
            currentChooseInfo.setEndPosition(currentTaskEndPosition);
            currentChooseInfo.setTaskNo(taskInfo.getTaskNo());
            currentChooseInfo.setRemark(currentKey);
            currentChooseInfo.setTaskPriority(taskInfo.getPriority());
            // If the first leg already exists, the follow-on leg is skipped as well.
            if(allChooseList.containsKey(currentKey)){
                return;
            }
            allChooseList.put(currentKey, currentChooseInfo);


            //The current task continues to execute the robot
            String robotNameKey = robotNo + ":" + taskNo;
            ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
            chooseRobotInfo.setRobotNameKey(robotNameKey);
            chooseRobotInfo.setRobotName(robotNo);
            chooseRobotInfo.setStartPosition(currentTaskEndPosition);
            chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
            chooseRobotInfo.setTaskNo(taskInfo.getTaskNo());
            chooseRobotInfo.setRemark(robotNameKey);
            chooseRobotInfo.setTaskPriority(taskInfo.getPriority());
            if(allChooseList.containsKey(robotNameKey)){
                return;
            }
            allChooseList.put(robotNameKey, chooseRobotInfo);
        }catch (Exception e){
            log.error("[createDoubleChooseRobot] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Send the task information to the corresponding robot.
     *
     * @param list task execute robot list.
     */
    private void handleSend (List<ChooseTaskInfo> list){
        try {
            List<String> chooseRobotList = new ArrayList<>();
            List<String> chooseTaskList = new ArrayList<>();
            for (ChooseTaskInfo info : list) {
                String robotName = info.getRobotName();
                String taskNo = info.getTaskNo();
                // The list is walked in priority order, and each robot and each task get at most
                // one send per call. The first surviving entry for a task wins.
                if (chooseRobotList.contains(robotName) || chooseTaskList.contains(taskNo)) {
                    continue;
                }

                RobotLockManager robotLockManager = SpringUtils.getBean(RobotLockManager.class);
                boolean flag = robotLockManager.checkRobotOnTaskLock(robotName);
                if (!flag) {
                    AutomaticTaskManager manager = SpringUtils.getBean(AutomaticTaskManager.class);
                    TaskInfo taskInfo = manager.getTaskInfo(taskNo);
                    SendRobotTaskManager sendRobotTaskManager = SpringUtils.getBean(SendRobotTaskManager.class);
                    boolean ret = sendRobotTaskManager.sendShuttleTask(taskInfo, robotName);
                    if(ret){
                        chooseRobotList.add(robotName);
                        chooseTaskList.add(taskNo);
                        taskInfo.setTaskState(TaskState.DISPATCHED);
                        taskInfo.setRobotName(robotName);

                        VoTaskRobotStatusLock robotStatusLock = new VoTaskRobotStatusLock();
                        robotStatusLock.setTaskNo(taskNo);
                        robotStatusLock.setRobotName(robotName);
                        // Later checks in later calls read this lock to treat the robot as busy,
                        // including the ranking pass that follows handleStationBindTask.
                        robotLockManager.addRobotOnTaskLock(robotName, robotStatusLock);

                        DatabaseManagerByBusinessTask databaseManagerByBusinessTask = SpringUtils.getBean(DatabaseManagerByBusinessTask.class);
                        databaseManagerByBusinessTask.updateTaskRobot(taskNo, robotName);
                    }else {
                        // A failed send still uses up both the robot and the task for this call.
                        // The task is not offered to the next-ranked robot until the next round.
                        chooseRobotList.add(robotName);
                        chooseTaskList.add(taskNo);
                    }
                } else {
                    chooseTaskList.add(taskNo); // the task waits for this robot; the other tasks go on
                }

            }

        }catch (Exception e){
            log.error("[handleSend] Catch on exception:{}", e.getMessage());
        }
    }

    /**
     * Check robot and task.
     *
     * @param allChooseList A ConcurrentHashMap of currently chosen robots.
     * @param allInitTask The list of task not executed.
     */
    private void checkRobotGroup(ConcurrentHashMap<String, ChooseRobotInfo> allChooseList,
                                 ConcurrentHashMap<String, TaskInfo> allInitTask) {
        try {
            // With no initialized tasks, createChooseList has built no candidates either, so there
            // is nothing to filter.
            if (allInitTask.isEmpty()) {
                return;
            }

            // These are the in stations bound to the destination of a running task. A task
            // starting at one of them is withheld from every robot and left for the robot arriving
            // at the paired out station, which takes it through handleStationBindTask.
            Set<String> ignoredStations = SpringUtils.getBean(TaskInfoMonitor.class)
                    .getAllRunningTask()
                    .stream()
                    .map(TaskInfo::getDestNode)
                    .map(this::getInStationPosition)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            final Set<String> ignoredTasks = new LinkedHashSet<>();
            Set<String> groupMismatches = new LinkedHashSet<>();
            Set<String> layerMismatches = new LinkedHashSet<>();
            Set<String> noGroupTasks = new LinkedHashSet<>();

            BasicConfigManger config = SpringUtils.getBean(BasicConfigManger.class);
            boolean isOutMode = "out".equalsIgnoreCase(config.getRun_mode());
            // Layer matching applies only in out mode with the flag on. The robot layer must then
            // equal the task's start floor.
            boolean checkLayer = isOutMode && config.isOut_mode_choose_current_layer_robot();

            for (final TaskInfo task : allInitTask.values()) {
                final String taskNo = task.getTaskNo();
                final String startNode = task.getStartNode();
                final String taskGroup = task.getTaskGroup();

                if (ignoredStations.contains(startNode)) {
                    log.info("[checkRobotGroup] Ignore task! Waiting other robot [{}][{}]", taskNo, startNode);
                    allChooseList.forEach((key, info) -> {
                        if (taskNo.equalsIgnoreCase(info.getTaskNo())) ignoredTasks.add(key);
                    });
                    allChooseList.entrySet().removeIf(entry -> taskNo.equalsIgnoreCase(entry.getValue().getTaskNo()));
                    continue;
                }

                allChooseList.entrySet().removeIf(entry -> {
                    ChooseRobotInfo info = entry.getValue();
                    // Task numbers match case-sensitively here, while the ignore step above
                    // matches them ignoring case.
                    if (!taskNo.equals(info.getTaskNo())) return false;

                    RobotInfo robot = SpringUtils.getBean(RobotManager.class)
                            .getRobotInfo(info.getRobotName());
                    // Candidates whose robot is unknown to RobotManager are kept.
                    if (robot == null) return false;

                    boolean groupCheckResult = false;

                    // Tasks without a group skip the group filter. Any robot remains a candidate,
                    // subject only to the layer rule.
                    if (taskGroup == null || taskGroup.isEmpty()) {
                        noGroupTasks.add(taskNo);
                    } else {
                        boolean isGroupMismatch = !taskGroup.equalsIgnoreCase(robot.getRobotGroup());
                        if (isGroupMismatch) {
                            groupMismatches.add(entry.getKey() + "-[robotGroup:" + robot.getRobotGroup() +
                                    "][taskGroup:" + taskGroup + "]");
                            groupCheckResult = true;
                        } else {
                            // A robot of the right group standing at a bound out station with a
                            // waiting in task is kept out of the general ranking, even when that
                            // in task is this one. It stays free for the station-bind dispatch.
                            boolean hasOtherTask = SpringUtils.getBean(RobotChooseManagerByMixedNew.class)
                                    .queryInTaskNo(robot.getRobotPosition()) != null;
                            if (hasOtherTask) {
                                groupMismatches.add(entry.getKey() + "-[robotName:" + robot.getRobotName() +
                                        "] needs to perform other tasks!");
                                groupCheckResult = true;
                            }
                        }
                    }

                    boolean layerMismatch = checkLayer &&
                            robot.getRobotLayer().intValue() != task.getStartFloor();

                    if (layerMismatch) {
                        layerMismatches.add(entry.getKey() + "-[taskLayer:" + task.getStartFloor() +
                                "][robotLayer:" + robot.getRobotLayer() + "]");
                    }

                    return groupCheckResult | layerMismatch;
                });
            }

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

    private void logFilteredInfo(String message, Collection<String> items) {
        if (!items.isEmpty()) {
            // The TreeSet sorts and removes duplicates, so each log line lists its items in the
            // same order every round.
            List<String> sorted = new ArrayList<>(new TreeSet<>(items));
            log.info("[checkRobotGroup] {}: {}", message, sorted);
        }
    }

    /**
     * Set the name of the planned robot for the task.
     *
     * @param list task robot list.
     */
    private void setTaskPlannedRobot(List<ChooseTaskInfo> list) {
        Map<String, List<ChooseTaskInfo>> newDataCountList = list.stream()
                .collect(Collectors.groupingBy(ChooseTaskInfo::getTaskNo));

        Iterator<Map.Entry<String, List<ChooseTaskInfo>>> iterator
                = newDataCountList.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, List<ChooseTaskInfo>> entry = iterator.next();
            List<ChooseTaskInfo> infoList = entry.getValue();
            if (infoList.isEmpty()) {
                continue;
            }

            // This sorts only the per-task lists that groupingBy built, so the
            // priority-then-distance order of the list that handleSend walks stays as handleCost
            // left it.
            infoList.sort(Comparator.comparingLong(ChooseTaskInfo::getDistance));
            // The planned robot is the nearest candidate for the task. handleSend may still give
            // the task to another robot or to none, and the name is set even if the send later
            // fails.
            ChooseTaskInfo firstInfo = infoList.iterator().next();
            String robotName = firstInfo.getRobotName();
            String taskNo = firstInfo.getTaskNo();
            if (robotName == null || robotName.isEmpty()) {
                return;
            }

            AutomaticTaskManager automaticTaskManager = SpringUtils.getBean(AutomaticTaskManager.class);
            TaskInfo taskInfo = automaticTaskManager.getTaskInfo(taskNo);
            if (taskInfo != null) {
                taskInfo.setPlannedRobotName(robotName);
            }

        }
    }
}
