/*
 * Picks one robot for a task by trying three candidate pools in a fixed order: every idle robot,
 * then idle robots on the task's start floor, then robots already running a task, measured from
 * that task's destination. Each pool maps a robot name to a ChooseRobotInfo that holds the
 * position to route from. calculateRobotListByOne asks RequestToShuttle for the route distance
 * from each position to the task's start node and keeps the shortest. The first pool that yields a
 * robot wins. Exceptions are logged and become null or a partial pool.
 */
package com.brameto.moiiom.wcs.handler.chooseRules;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.handler.chooseRules.data.ChooseRobotInfo;
import com.brameto.moiiom.wcs.handler.manager.AutomaticTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotManager;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;
import com.brameto.moiiom.wcs.handler.web.RequestToShuttle;
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoDetails;
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoRq;
import com.brameto.moiiom.wcs.util.UUIDUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose only state is the static logger; collaborators are fetched through
 * SpringUtils.getBean on each call, so those beans must be registered before chooseRobot runs.
 */
@Component
public class RobotChooseManagerByOne {

    private static final Logger log = LoggerFactory.getLogger(RobotChooseManagerByOne.class);


    /**
     * 根据 RequestToShuttle 接口返回的机器人到对应点位的距离，返回 最小距离的机器人
     *
     * @param chooseList 机器人选择列表
     * @param taskInfo   任务详情
     * @param listType   选取机器人列表的类型 (后面打印日志,方便查看是如何筛选的)
     * @return 选取出来的机器人
     */
    private String calculateRobotListByOne(ConcurrentHashMap<String, ChooseRobotInfo> chooseList, TaskInfo taskInfo, String listType) {
        // Stays null until a robot is chosen, and every exit returns it, so null means no robot
        // could be picked.
        String selectedRobot = null;
        try {
            // 如果机器人列表为空，则直接返回
            if (chooseList.isEmpty()) {
                // An empty pool returns null without logging or calling the route service.
                return selectedRobot;
            }

            // 日志对象
            StringBuilder sb = new StringBuilder();
            sb.append("[TaskNo:").append(taskInfo.getTaskNo()).append("],");
            sb.append("[listType:").append(listType).append("],");

            // 只有一个机器人，直接返回
            if (chooseList.size() == 1) {
                // A single candidate is returned without a route query, so it is chosen even if no
                // path to the start node is known.
                selectedRobot = chooseList.keySet().iterator().next();
                sb.append("[selectedRobot:").append(selectedRobot).append("]");
                log.info("[calculateRobotListByOne] {}", sb);
                return selectedRobot;
            }

            // 通过RequestToShuttle 获取机器人到点坐标的距离(路径距离)
            RobotRouteInfoRq infoRq = new RobotRouteInfoRq();
            // Emptied first so that the request carries only this pool's robots.
            infoRq.getTaskList().clear();

            for (ChooseRobotInfo robotInfo: chooseList.values()) {
                // One route query per robot, keyed by robot name: from the robot's start position
                // to the task's start node, each tagged with a fresh time UUID.
                RobotRouteInfoDetails infoDetails = new RobotRouteInfoDetails();
                infoDetails.setRobotName(robotInfo.getRobotName());
                infoDetails.setStartNode(robotInfo.getStartPosition());
                infoDetails.setDestNode(taskInfo.getStartNode());
                infoDetails.setReq(UUIDUtils.createTimeUUID());

                infoRq.getTaskList().put(robotInfo.getRobotName(), infoDetails);
            }
            // 获取全部机器人到同一个目标点坐标的距离，返回值是多个解析
            boolean ret = SpringUtils.getBean(RequestToShuttle.class).getRouteByShuttle(infoRq);

            // 获取失败, 则直接返回
            if (!ret) {
                // A failed route call yields null, which lets chooseRobot fall through to the next
                // pool.
                return selectedRobot;
            }

            // 循环机器人解析结果, 找到最小值
            double maxDistance = 100000000;

            // Distances are read back from the same request entries, so getRouteByShuttle has to
            // write routeDist into them. Negative distances are skipped. Because the test is <=, a
            // tie goes to the robot visited later: 120, 80, 80 picks the second 80. A distance
            // above 100000000 is never picked, and if no distance qualifies the result stays null.
            for (RobotRouteInfoDetails infoDetails: infoRq.getTaskList().values()) {
                long routeDist = infoDetails.getRouteDist();
                String robotNo = infoDetails.getRobotName();

                // 距离为负则跳过
                if (routeDist < 0L) {
                    continue;
                }

                // 找到最小值
                if (routeDist <= maxDistance) {
                    // update
                    selectedRobot = infoDetails.getRobotName();
                    maxDistance = routeDist;
                }

                // 记录筛选的距离
                sb.append("[RobotNo:").append(robotNo).append(",RouteDist:").append(routeDist).append("]").append(";");

            }

            sb.append("[selectedRobot:").append(selectedRobot).append("]");
            log.info("[calculateRobotListByOne] {}", sb);

            return selectedRobot;

        } catch (Exception e) {
            // Only the message is logged, and the selection made so far, normally null, is
            // returned.
            log.error("[calculateRobotListByOne] Catch on exception:{}", e.getMessage());
            return selectedRobot;
        }
    }

    /**
     * 优先级列表，仅取最小的一个值
     */
    public String chooseRobot(TaskInfo taskInfo) {
        try {
            // Step 1: 执行筛选规则
            ConcurrentHashMap<String, ChooseRobotInfo> allIdleList = chooseRobotByAllIdle(taskInfo);
            // A later pool is built only when the earlier one is empty or yields no robot.
            if (!allIdleList.isEmpty()) {
                String robotNo = calculateRobotListByOne(allIdleList, taskInfo, "allIdle");
                // 如果机器人不为空，则直接返回
                if (robotNo != null) {
                    printChooseRobot(allIdleList, robotNo);
                    return robotNo;
                }
            }

            ConcurrentHashMap<String, ChooseRobotInfo> startLayerIdleList = chooseRobotByStartLayerIdle(taskInfo);
            if (!startLayerIdleList.isEmpty()) {
                String robotNo = calculateRobotListByOne(startLayerIdleList, taskInfo, "StartLayerIdle");
                // 如果机器人不为空，则直接返回
                if (robotNo != null) {
                    printChooseRobot(startLayerIdleList, robotNo);
                    return robotNo;
                }
            }

            ConcurrentHashMap<String, ChooseRobotInfo> runningTaskList = chooseRobotByRunningTaskRobot(taskInfo);
            if (runningTaskList.isEmpty()) {
                // This is the last pool, so an empty list or no result means no robot is available
                // for this task.
                return null;
            }

            String robotNo = calculateRobotListByOne(runningTaskList, taskInfo, "RunningTaskRobot");
            if (robotNo == null) {
                return null;
            }

            printChooseRobot(runningTaskList, robotNo);
            return robotNo;

        } catch (Exception e) {
            // An exception while building or scoring a pool results in null rather than
            // propagating to the caller.
            log.error("[chooseRobot] Catch on exception:{}", e.getMessage());
            return null;
        }
    }

    /**
     * 输出最终的选择机器人(日志打印使用)
     */
    private void printChooseRobot(ConcurrentHashMap<String, ChooseRobotInfo> chooseList, String robotNo) {
        // robotNo comes from this same map's keys, so the lookup normally succeeds; a missing
        // entry only skips the log line.
        ChooseRobotInfo info = chooseList.get(robotNo);
        if (info != null) {
            String remark = info.getRemark();
            log.info("[printChooseRobot] [robotNo:{}],[remark:{}]", robotNo, remark);
        }
    }

    /**
     * 规则一:所有都是idle状态下的机器人
     */
    private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByAllIdle(TaskInfo taskInfo) {
        // The map is returned from the catch block as well, so a failure partway through the loop
        // yields the robots added so far.
        ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
        try {
            // 查询所有idle状态的机器人
            List<RobotInfo> list = SpringUtils.getBean(RobotManager.class).getAllIdleRobotInfo();
            // 迭代
            for (RobotInfo info : list) {
                String robotNo = info.getRobotName();
                // Robots without a name are skipped because the name is both the map key and the
                // route request key.
                if (robotNo == null || robotNo.isEmpty()) {
                    continue;
                }

                ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
                chooseRobotInfo.setRobotName(robotNo);
                chooseRobotInfo.setStartPosition(info.getRobotPosition());
                chooseRobotInfo.setRemark("AllIdle");

                // 排除已经存在的机器人
                if (chooseList.containsKey(robotNo)) {
                    continue;
                }

                // Put
                chooseList.put(robotNo, chooseRobotInfo);
            }

            return chooseList;

        } catch (Exception e) {
            log.error("[chooseRobotByAllIdle] Catch on exception:{}", e.getMessage());
            return chooseList;
        }
    }

    /**
     * 规则三: 正在执行任务的机器人(起点为当前任务目的点)
     */
    private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByRunningTaskRobot(TaskInfo taskInfo) {
        ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
        try {
            List<RobotInfo> robotList = SpringUtils.getBean(AutomaticTaskManager.class).getAllRunningTaskRobot();
            for (RobotInfo info : robotList) {
                String robotNo = info.getRobotName();
                if (robotNo == null || robotNo.isEmpty()) {
                    continue;
                }

                ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
                chooseRobotInfo.setRobotName(robotNo);
                // The start position is the destination of the robot's current task, so distance
                // is measured from where the robot will finish. If no task is returned, the
                // exception ends the loop and the robots collected so far are kept.
                TaskInfo runningTask = SpringUtils.getBean(AutomaticTaskManager.class).getTaskInfo(info.getRobotTaskNo());
                chooseRobotInfo.setStartPosition(runningTask.getDestNode());
                chooseRobotInfo.setRemark("RunningTaskRobot");
                // 排除已经存在的机器人
                if (chooseList.containsKey(robotNo)) {
                    continue;
                }

                // Put
                chooseList.put(robotNo, chooseRobotInfo);

            }
            return chooseList;

        } catch (Exception e) {
            log.error("[chooseRobotByRunningTask] Catch on exception:{}", e.getMessage());
            return chooseList;
        }
    }

    /**
     * 规则二: 起点层idle的机器人
     */
    private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByStartLayerIdle(TaskInfo taskInfo) {
        ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
        try {
            // 获取起点层
            int startFloor = taskInfo.getStartFloor();

            // 获取起点层所有空闲的机器人
            List<RobotInfo> list = SpringUtils.getBean(RobotManager.class).getAllIdleRobotInfoByLayer(startFloor);

            // Same conversion as the all-idle rule, limited to robots idle on the task's start
            // floor; the StartLayerIdle remark shows in the log which rule made the pick.
            for (RobotInfo info : list) {
                String robotNo = info.getRobotName();
                if (robotNo == null || robotNo.isEmpty()) {
                    continue;
                }

                ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
                chooseRobotInfo.setRobotName(robotNo);
                chooseRobotInfo.setStartPosition(info.getRobotPosition());
                chooseRobotInfo.setRemark("StartLayerIdle");

                // 排除已经存在的机器人
                if (chooseList.containsKey(robotNo)) {
                    continue;
                }
                chooseList.put(robotNo, chooseRobotInfo);
            }

            return chooseList;

        } catch (Exception e) {
            log.error("[chooseRobotByCurrentLayerIdle] Catch on exception:{}", e.getMessage());
            return chooseList;
        }
    }
}
