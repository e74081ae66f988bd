/*
 * Sends shuttle work in two stages. sendShuttleTask submits a "get" request built from the task's
 * start node and the robot's current position. Only when that is accepted does it build the
 * matching "put" request and cache it per robot. Later, sending that put through sendTask clears
 * the cache entry and registers the task number with TasksStatusManager. The cache holds one
 * pending put per robot name.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;
import com.brameto.moiiom.wcs.handler.web.RequestToShuttle;
import com.brameto.moiiom.wcs.handler.web.data.RobotTaskRq;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SendRobotTaskManager {
    private static final Logger log = LoggerFactory.getLogger(SendRobotTaskManager.class);
    /**
     * Keyed by robot name; a second add for the same robot replaces the earlier pending request,
     * and ConcurrentHashMap throws on a null task value.
     */
    private final ConcurrentHashMap<String, RobotTaskRq> cacheTaskList = new ConcurrentHashMap<>();

    public RobotTaskRq getCacheTaskInfo( String robotName){
        if (robotName==null || robotName.isEmpty())  return  null;

        return cacheTaskList.get(robotName);
    }

    public void addCacheTaskInfo(String robotName,RobotTaskRq task){
        if (robotName==null || robotName.isEmpty())  return;

        cacheTaskList.put(robotName,task);
    }

    public void removeCacheTaskInfo( String robotName) {
        if (robotName==null || robotName.isEmpty())  return;

        cacheTaskList.remove(robotName);
    }

    public boolean sendShuttleTask(TaskInfo taskInfo, String robotName) {

        boolean ret = false;

        try {
            // Any exception from this lookup or the sends below is logged and ends the method with
            // the current value of ret.
            String startNode = SpringUtils.getBean(RobotManager.class).getRobotInfoPosition(robotName); // 小车当前位置

            RobotTaskRq taskRqGet =  new RobotTaskRq(taskInfo.getStartNode(), startNode);
            taskRqGet.setRobotName(robotName);
            taskRqGet.setTaskType(AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_GET);

            taskRqGet.setTaskNo(taskInfo.getTaskNo());
            taskRqGet.setActionNodeName(taskInfo.getStartNode());
            taskRqGet.setTaskDesc("get");

            // For a get request, sendTask only submits it and does not touch the cache or task
            // status.
            ret = sendTask(taskRqGet);

            if (ret) {
                // 生成摆渡车的放货信息
                RobotTaskRq taskRqPut = new RobotTaskRq(taskInfo.getDestNode(),taskInfo.getStartNode());
                taskRqPut.setRobotName(robotName);
                taskRqPut.setTaskType(AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_PUT);

                taskRqPut.setTaskNo(taskInfo.getTaskNo());
                taskRqPut.setActionNodeName(taskInfo.getDestNode());
                taskRqPut.setTaskDesc("put");


                // 将放货信息放到缓存中
                SpringUtils.getBean(SendRobotTaskManager.class).addCacheTaskInfo(robotName, taskRqPut);

            }


        } catch (Exception e){
            log.error("[sendShuttleTask] Catch on exception:{}",e.getMessage());
        }

        return ret;

    }

    public boolean sendTask(RobotTaskRq robotTaskRq){
        int taskType = robotTaskRq.getTaskType();
        boolean ret = SpringUtils.getBean(RequestToShuttle.class).commitTaskShuttle(robotTaskRq);

        // Only an accepted put clears the cache and records the task status; a rejected put stays
        // cached under the robot's name.
        if ((taskType == AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_PUT) && ret) {

            SpringUtils.getBean(SendRobotTaskManager.class).removeCacheTaskInfo(robotTaskRq.getRobotName());


            // 设置任务绑定关系
            TasksStatusManager tasksStatusManager = SpringUtils.getBean(TasksStatusManager.class);
            tasksStatusManager.addCacheTaskStatus(robotTaskRq.getTaskNo());
        }

        return ret;
    }

    /**
     * 发送抽屉车自动操作任务
     *
     * @param robotTaskRq 任务请求
     * @return result
     */
    public boolean sendAutoTask(RobotTaskRq robotTaskRq) {
        // Auto tasks are submitted directly, without the put cache or status registration used by
        // sendTask.
        return SpringUtils.getBean(RequestToShuttle.class).commitAutoTaskShuttle(robotTaskRq);
    }
}
