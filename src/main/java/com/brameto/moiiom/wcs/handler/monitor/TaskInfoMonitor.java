/*
 * Reports the dispatcher's in-memory tasks for monitoring. getAllWcsTask flattens the tasks of
 * AutomaticTaskManager and the robot auto tasks of RobotAutoTaskManager into one JSON list with
 * the same keys. getAllRunningTask filters the same task map by TaskState index. getAllTaskByLayer
 * counts running, initialized and all tasks per layer, using the floors setting to pre-fill the
 * layers. Each call reads the managers' current state through SpringUtils, so results are
 * snapshots and nothing is cached here.
 */
package com.brameto.moiiom.wcs.handler.monitor;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.DateUtils;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.AutomaticTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotAutoTaskManager;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotAutoTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TaskInfoMonitor {
    private static final Logger log = LoggerFactory.getLogger(TaskInfoMonitor.class);

    /**
     * Number of layers pre-filled with zero counts, read from monitor.floors_number with a default
     * of 5.
     */
    @Value("${monitor.floors_number:5}")
    private Integer floors;

    /**
     * Runs once after injection; a configured value of 0 or less becomes 1, so at least "Layer-1"
     * is always reported.
     */
    @PostConstruct
    private void init(){
        if (floors <= 1){
            floors = 1;
        }
    }

    /**
     * Both loops emit the same key set so clients can show one table: WCS tasks set autoTaskType
     * to 0 and auto tasks set taskType to 0. Any exception discards the whole list and returns an
     * error result with the message. ConcurrentHashMap defines no iteration order, so the WCS
     * tasks come in no fixed order.
     */
    public AjaxResult getAllWcsTask() {
        try {
            JSONArray jsonArray = new JSONArray();
            final ConcurrentHashMap<String, TaskInfo> taskInfoList
                    = SpringUtils.getBean(AutomaticTaskManager.class).getAllTaskInfoMap();
            for (TaskInfo taskInfo : taskInfoList.values()) {

                final long createTaskTime = taskInfo.getCreateTime(); // WCS任务创建时间
                final long updateTime = taskInfo.getUpdateTime(); // 状态更新时间
                final String taskNo = taskInfo.getTaskNo(); // 任务号
                final String startNodeNo = taskInfo.getStartNode(); // RGV任务跑到的流程点
                final String destNodeNo = taskInfo.getDestNode(); // RGV任务的终点
                final String robotNo = taskInfo.getRobotName(); // 车号
                final String plannedRobotName = taskInfo.getPlannedRobotName(); // 计划车号
                final String palletCode = taskInfo.getPalletCode(); // 托盘号
                final int priority = taskInfo.getPriority(); // 车的优先级
                final int startFloor = taskInfo.getStartFloor(); // 从哪一层
                final int destFloor = taskInfo.getDestFloor(); // 目标到哪一层
                // spanTime is the task's age; the division by 1000 below truncates it to whole
                // seconds, so a task created 90,500 ms ago reports 90.
                long currentTime = System.currentTimeMillis(); // 计算时间差
                long spanTime = currentTime - createTaskTime;
                Integer taskType = taskInfo.getTaskType();
                TaskState taskStatus = taskInfo.getTaskState(); // 任务状态

                JSONObject itemTask = new JSONObject();
                itemTask.put("taskNo", taskNo);
                itemTask.put("robotNo", robotNo);
                itemTask.put("priority", priority);
                itemTask.put("plannedRobotNo", plannedRobotName);
                itemTask.put("palletCode", palletCode);
                itemTask.put("startNodeNo", startNodeNo);
                itemTask.put("destNodeNo", destNodeNo);
                itemTask.put("startFloor", startFloor);
                itemTask.put("destFloor", destFloor);
                itemTask.put("taskStatus", taskStatus.getStatusName());
                itemTask.put("taskType", taskType);
                itemTask.put("autoTaskType", 0);
                itemTask.put("createTaskTime", DateUtils.dateTime(new Date(createTaskTime)));
                itemTask.put("updateTime", DateUtils.dateTime(new Date(updateTime)));
                itemTask.put("spanTime", spanTime / 1000);

                jsonArray.add(itemTask);
            }

            List<RobotAutoTaskInfo> robotAutoTaskInfos
                    = SpringUtils.getBean(RobotAutoTaskManager.class).getAllAutoTask();
            // Auto tasks carry no pallet, priority or floors, so fixed placeholders are sent, and
            // plannedRobotNo repeats the assigned robot.
            for (RobotAutoTaskInfo runningAutoTask : robotAutoTaskInfos) {
                int taskType = runningAutoTask.getAutoTaskType(); // 任务类型
                final long createTaskTime = runningAutoTask.getPushTime(); // 任务创建时间
                final String taskNo = runningAutoTask.getTaskNo(); // 任务号
                final String robotNo = runningAutoTask.getRobotName(); // 车号
                final String startNodeNo = runningAutoTask.getDestNode(); // RGV任务跑到的流程点
                final String destNodeNo = runningAutoTask.getDestNode(); // RGV任务的终点
                final String taskStatus = runningAutoTask.getTaskStatus();

                final String palletCode = ""; // 托盘号
                final int priority = 0; // 车的优先级
                final int startFloor = 0; // 从哪一层
                final int destFloor = 0; // 目标到哪一层
                long currentTime = System.currentTimeMillis(); // 计算时间差
                long spanTime = currentTime - createTaskTime;

                JSONObject itemTask = new JSONObject();
                itemTask.put("taskNo", taskNo);
                itemTask.put("robotNo", robotNo);
                itemTask.put("priority", priority);
                itemTask.put("plannedRobotNo", robotNo);
                itemTask.put("palletCode", palletCode);
                itemTask.put("startNodeNo", startNodeNo);
                itemTask.put("destNodeNo", destNodeNo);
                itemTask.put("startFloor", startFloor);
                itemTask.put("destFloor", destFloor);
                itemTask.put("taskStatus", taskStatus);
                itemTask.put("taskType", 0);
                itemTask.put("autoTaskType", taskType);
                itemTask.put("createTaskTime", DateUtils.dateTime(new Date(createTaskTime)));
                // Auto tasks carry no update time, so the current time is reported.
                itemTask.put("updateTime", DateUtils.dateTime(new Date()));
                itemTask.put("spanTime", spanTime / 1000);

                jsonArray.add(itemTask);
            }

            AjaxResult ajaxResult = AjaxResult.success();
            ajaxResult.put("result", jsonArray);
            return ajaxResult;

        } catch (Exception ex) {
            log.error("getTakenWmsTask error : {}", ex.getMessage());
            return AjaxResult.error("error : " + ex.getMessage());
        }
    }

    /**
     * Keeps only tasks whose state index is above INITIALIZED and is not FINISHED, CANCELLED or
     * UNDEFINED; these comparisons depend on how TaskState orders its indexes. An empty map gives
     * an empty list.
     */
    public List<TaskInfo> getAllRunningTask(){
        List<TaskInfo> runningTaskList = new ArrayList<>();
        final ConcurrentHashMap<String, TaskInfo> taskInfoList
                = SpringUtils.getBean(AutomaticTaskManager.class).getAllTaskInfoMap();
        for (TaskInfo taskInfo : taskInfoList.values()) {
            TaskState taskStatus = taskInfo.getTaskState();
            int statusIndex = taskStatus.getStatusIndex();
            if (statusIndex == TaskState.FINISHED.getStatusIndex()
            || statusIndex == TaskState.CANCELLED.getStatusIndex()
            || statusIndex == TaskState.UNDEFINED.getStatusIndex()
            || statusIndex <= TaskState.INITIALIZED.getStatusIndex()) {
                continue;
            }
            runningTaskList.add(taskInfo);
        }
        return runningTaskList;
    }

    public JSONObject getAllTaskByLayer(){
        try {
            String runningKey = "running";
            String initKey = "init";
            String allKey = "all";

            JSONObject runningByLayer = new JSONObject();
            JSONObject initByLayer = new JSONObject();
            JSONObject allByLayer = new JSONObject();
            // Pre-filling from 1 to floors makes layers with no tasks still appear with "0"; with
            // floors = 3 the keys are Layer-1 to Layer-3.
            for (int i = 1; i <= floors; i++) {
                String taskLayer = "Layer-" + i;
                runningByLayer.put(taskLayer , "0");
                initByLayer.put(taskLayer , "0");
                allByLayer.put(taskLayer , "0");
            }

            final ConcurrentHashMap<String, TaskInfo> taskInfoList
                    = SpringUtils.getBean(AutomaticTaskManager.class).getAllTaskInfoMap();
            List<TaskInfo> list = new ArrayList<>(taskInfoList.values());

            // groupingBy keys on each task's layer string. A group whose key equals a pre-filled
            // "Layer-n" replaces that "0", and any other key adds a new entry. A null layer makes
            // groupingBy throw, which the catch turns into a null return.
            Map<String, List<TaskInfo>> newDataCountList = list.stream().collect(Collectors.groupingBy(TaskInfo::getTaskLayer));

            for (Map.Entry<String, List<TaskInfo>> dataListEntry : newDataCountList.entrySet()) {

                String taskLayer = dataListEntry.getKey();

                List<TaskInfo> taskListByLayer = dataListEntry.getValue();

                List<TaskInfo> runningTaskListByLayer = new ArrayList<>();
                List<TaskInfo> initTaskListByLayer = new ArrayList<>();
                for (TaskInfo info : taskListByLayer) {
                    TaskState taskStatus = info.getTaskState();
                    int statusIndex = taskStatus.getStatusIndex();
                    // Terminal and undefined tasks are skipped for the running and init counts but
                    // still count toward "all", which uses the size of the whole group.
                    if (statusIndex == TaskState.FINISHED.getStatusIndex()
                            || statusIndex == TaskState.CANCELLED.getStatusIndex()
                            || statusIndex == TaskState.UNDEFINED.getStatusIndex()) {
                        continue;
                    }
                    // Example: a layer holding one INITIALIZED task, two tasks above INITIALIZED
                    // and one FINISHED yields running "2", init "1" and all "4". Tasks below
                    // INITIALIZED appear only in "all".
                    if (statusIndex > TaskState.INITIALIZED.getStatusIndex()) {
                        runningTaskListByLayer.add(info);
                    }
                    if (statusIndex == TaskState.INITIALIZED.getStatusIndex()) {
                        initTaskListByLayer.add(info);
                    }
                }

                // Counts are stored as strings to match the "0" defaults.
                runningByLayer.put(taskLayer , runningTaskListByLayer.size() + "");
                initByLayer.put(taskLayer , initTaskListByLayer.size() + "");
                allByLayer.put(taskLayer , taskListByLayer.size() + "");
            }

            JSONObject retObj = new JSONObject();
            retObj.put(runningKey , runningByLayer);
            retObj.put(initKey , initByLayer);
            retObj.put(allKey , allByLayer);
            return retObj;
        } catch (Exception e) {
            log.error("[getAllTaskByLayer] error : {}", e.getMessage());
            return null;
        }
    }
}
