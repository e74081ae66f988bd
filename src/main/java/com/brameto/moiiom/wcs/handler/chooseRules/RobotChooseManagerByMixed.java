/*
 * For each pending task, this code builds candidate robots from several sources chosen by the
 * configured run mode and drops those whose group does not match the task's group. It sends one
 * batch route request to the shuttle service, sums the route distances per robot, and picks the
 * reachable robot with the shortest total. The winner is written to the task as its planned robot,
 * and the per-task results are then sorted by priority and distance. calculateRobot drives
 * calculateRoutingCost, which calls the four candidate builders, then checkRobotGroup, then
 * calculateRobotList. calculateRobotList writes route distances back into the same ChooseRobotInfo
 * objects that calculateRoutingCost reads afterwards. Every stage catches its exceptions, logs
 * only the message and returns whatever it had built so far.
 */
package com.brameto.moiiom.wcs.handler.chooseRules;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.common.AutomaticDefines;
import com.brameto.moiiom.wcs.business.common.AutomaticShuttleDefines;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.handler.chooseRules.data.ChooseRobotInfo;
import com.brameto.moiiom.wcs.handler.chooseRules.data.ChooseTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.AutomaticTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotAutoTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotManager;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotAutoTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;
import com.brameto.moiiom.wcs.handler.web.RequestToShuttle;
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoDetails;
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoRq;
import com.brameto.moiiom.wcs.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description: 分配机器人控制类
 */
@Component
public class RobotChooseManagerByMixed {
	
	private static final Logger log = LoggerFactory.getLogger(RobotChooseManagerByMixed.class);
	
	
	public RobotChooseManagerByMixed() {
		
	}
	
	//转存待选机器人列表
	private void calculateRobotList(ConcurrentHashMap<String, ChooseRobotInfo>  chooseList, TaskInfo taskInfo) {
		// Used only for the log line; the method's real output is the routeDist it writes back
		// onto each ChooseRobotInfo in chooseList.
		String selectedRobot =  null;
		try {
			long startTime = System.currentTimeMillis();
			
			// With no candidates no shuttle request is sent, and the caller finds nothing to
			// choose from.
			if(chooseList.isEmpty()) {
				return;
			}
						 
			StringBuilder sb = new StringBuilder();	
			sb.append("[TaskNo:").append(taskInfo.getTaskNo()).append("],");				
			sb.append("[chooseListSize:").append(chooseList.size()).append("],");
			// A single candidate is only logged here; it still goes through the route request so
			// its distance gets filled.
			if(chooseList.size() == 1) {					
				selectedRobot = chooseList.keySet().iterator().next();
				sb.append("[selectedRobot:").append(selectedRobot).append("]");	
				log.info("[calculateRobotList] {}",sb);
			}
					
			// One request carries every candidate leg, keyed by the prefixed robotNameKey, so a
			// robot with several legs appears once per leg.
			RobotRouteInfoRq infoRq = new RobotRouteInfoRq();
			infoRq.getTaskList().clear();
			for (ChooseRobotInfo robotInfo : chooseList.values()) {
				RobotRouteInfoDetails infoDetails = new RobotRouteInfoDetails();
				infoDetails.setRobotName(robotInfo.getRobotNameKey());
				infoDetails.setSourceRobotName(robotInfo.getRobotName());
				infoDetails.setStartNode(robotInfo.getStartPosition());
				infoDetails.setDestNode(robotInfo.getEndPosition());
				infoDetails.setReq(UUIDUtils.createTimeUUID());
				// Preset to -1 so that any entry the shuttle call leaves unset counts as
				// unreachable below and in the caller.
				infoDetails.setRouteDist(-1L);
				infoRq.getTaskList().put(robotInfo.getRobotNameKey(), infoDetails);		
			}
			
			// On failure no distances are copied back, so candidates keep the route distance they
			// were created with.
			boolean ret = SpringUtils.getBean(RequestToShuttle.class).getRouteByShuttle(infoRq);
			if(!ret){
				return;
			}
			
			// Starting bound for the minimum search; any non-negative distance below it can become
			// the selection.
			long maxDistance = 999999999999999l;
			for (RobotRouteInfoDetails infoDetails : infoRq.getTaskList().values()) {
				long routeDist = infoDetails.getRouteDist();
				//进行最短路距离对比
				String robotKey = infoDetails.getRobotName();
				// The detail's robot name was set to the prefixed robotNameKey, so it matches the
				// keys of chooseList.
				ChooseRobotInfo chooseRobotInfo = chooseList.get(robotKey);
				if(chooseRobotInfo != null) {
					// Copied back even when negative, so the caller can tell that this leg is
					// unreachable.
					chooseRobotInfo.setRouteDist( routeDist );
				}
				if(routeDist < 0) {					
					continue;
				}
				
				// The tie rule follows the iteration order of the request's task map.
				if(routeDist <= maxDistance) { //取<=，距离相同时排在后面的优先
					selectedRobot = infoDetails.getRobotName();
					maxDistance = routeDist;
				}
				
				sb.append("[");
				sb.append("RobotNo:").append(robotKey).append(",");
				sb.append("RouteDist:").append(routeDist).append(",");
				
			
				sb.append("StartNode:").append(infoDetails.getStartNode()).append(",");
				sb.append("DestNode:").append(infoDetails.getDestNode()).append(",");					
				sb.append("]").append(";");
			}		
			
			long endTime = System.currentTimeMillis();
			long spanTime = endTime - startTime;				
			sb.append("[selectedRobot:").append(selectedRobot).append("],");
			sb.append("[calculateTime:").append(spanTime).append("ms]");
			log.info("[calculateRobotList] {}",sb);	
			 
		} catch (Exception e) {
			// Only the message is logged; distances already copied back stay on the candidates.
			log.error("[RobotChooseManagerByMixed.calculateRobotList] Catch on exception:{}",e.getMessage());
		}  
	} 
	
	
	//选出正在执行任务的机器人
	private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByRunningTaskRobot(TaskInfo taskInfo){
		// Each running robot yields two legs that the caller later sums under its plain robot
		// name: from the running task's destination to the new task's start, and from its current
		// position to that destination.
		ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
		try {
			String robotNo = null;
			List<RobotInfo> runningTaskRobot = SpringUtils.getBean(AutomaticTaskManager.class).getAllRunningTaskRobot();
			for (RobotInfo info : runningTaskRobot) {
				robotNo = info.getRobotName();
				if(robotNo == null || robotNo.isEmpty()) {
					continue;
				}
				
				String robotTaskNo = info.getRobotTaskNo();
				// A robot whose task record cannot be found contributes no legs.
				TaskInfo runningTask = SpringUtils.getBean(AutomaticTaskManager.class).getTaskInfo(robotTaskNo);
				if(runningTask == null) {
					continue;
				}
				// Age is measured from the task's last update time; a task older than
				// TASK_RUNNING_TIME_OUT is treated as stale, and its robot is not offered from
				// this source.
				long time = System.currentTimeMillis() - runningTask.getUpdateTime();
				if(time > AutomaticDefines.TASK_RUNNING_TIME_OUT) {
					log.info("wms task running time out! [robotNo:{}],[robotTaskNo:{}]",robotNo,robotTaskNo);
					log.error("wms task running time out! [robotNo:{}],[robotTaskNo:{}]",robotNo,robotTaskNo);
					continue;
				}				
				String remark = "RunningTaskRobot";
				// The prefix keeps this entry distinct from the same robot's entries from other
				// sources when the maps are merged with putAll.
				String robotNameKey = remark + "-" + robotNo;
				ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
				chooseRobotInfo.setRobotNameKey(robotNameKey);
				chooseRobotInfo.setRobotName(robotNo);
				chooseRobotInfo.setStartPosition(runningTask.getDestNode());
				chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
				chooseRobotInfo.setRemark(remark);
				// If a robot appears twice in the running list, its later occurrence is skipped.
				if(chooseList.containsKey(robotNameKey)) {
					continue;
				}
				chooseList.put(robotNameKey, chooseRobotInfo);
				
				//最新位置
				remark = "RunningTaskRobot-current";
				robotNameKey = remark + "-" + robotNo;
				ChooseRobotInfo currentChooseInfo = new ChooseRobotInfo();
				currentChooseInfo.setRobotNameKey(robotNameKey);
				currentChooseInfo.setRobotName(robotNo);
				currentChooseInfo.setStartPosition(info.getRobotPosition());
				currentChooseInfo.setEndPosition(runningTask.getDestNode());
				currentChooseInfo.setRemark(remark);
				if(chooseList.containsKey(robotNameKey)) {
					continue;
				}
				chooseList.put(robotNameKey, currentChooseInfo);						
			}
		} catch (Exception e) {
			// An exception mid-loop returns the candidates gathered up to that point.
			log.error("[RobotChooseManagerByMixed.chooseRobotByRunningTask] Catch on exception:{}",e.getMessage());
		}
		return chooseList;		
	}
	
	
	//选出正在执行自动任务的机器人
	private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByAutoTaskRobot(TaskInfo taskInfo){
		ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
		try {
			String robotNo = null;
			// Mirrors the running-task builder, but for auto tasks, using their push time for the
			// age check.
			List<RobotInfo> autoTaskRobot = SpringUtils.getBean(RobotAutoTaskManager.class).getAllAutoTaskRobot();
			for (RobotInfo info : autoTaskRobot) {
				robotNo = info.getRobotName();
				if(robotNo == null || robotNo.isEmpty()) {
					continue;
				}
				
				String robotTaskNo = info.getRobotTaskNo();
				RobotAutoTaskInfo runningAutoTask = SpringUtils.getBean(RobotAutoTaskManager.class).getRobotAutoTaskInfoByTaskNo(robotTaskNo);
				if(runningAutoTask == null) {
					continue;
				}
				
				long time = System.currentTimeMillis() - runningAutoTask.getPushTime();
				if(time > AutomaticDefines.TASK_RUNNING_TIME_OUT) {
					log.info("auto task running time out! [robotNo:{}],[robotTaskNo:{}]",robotNo,robotTaskNo);
					log.error("auto task running time out! [robotNo:{}],[robotTaskNo:{}]",robotNo,robotTaskNo);
					continue;
				}
				
				// Only STANDBY auto tasks contribute legs; the default type and every other type
				// add nothing.
				int taskType = runningAutoTask.getAutoTaskType();				
				if(taskType == AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_DEFAULT){ //默认类型不添加
					continue;
				}else if(taskType == AutomaticShuttleDefines.SHUTTLE_TASK_TYPE_STANDBY) {
					String remark = "AutoTaskRobot";
					String robotNameKey = remark + "-" + robotNo;
					ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
					chooseRobotInfo.setRobotNameKey(robotNameKey);
					chooseRobotInfo.setRobotName(robotNo);
					chooseRobotInfo.setStartPosition(runningAutoTask.getDestNode());
					chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
					chooseRobotInfo.setRemark(remark);	
					if(chooseList.containsKey(robotNameKey)) {
						continue;
					}
					chooseList.put(robotNameKey, chooseRobotInfo);
					
					//最新位置
					remark = "AutoTaskRobot-current";
					robotNameKey = remark + "-" + robotNo;
					ChooseRobotInfo currentChooseInfo = new ChooseRobotInfo();
					currentChooseInfo.setRobotNameKey(robotNameKey);
					currentChooseInfo.setRobotName(robotNo);
					// The current-position leg ends at the auto task's destination, so the
					// caller's sum is current position to that destination and on to the new
					// task's start.
					currentChooseInfo.setStartPosition(info.getRobotPosition());
					currentChooseInfo.setEndPosition(runningAutoTask.getDestNode());
					currentChooseInfo.setRemark(remark);
					if(chooseList.containsKey(robotNameKey)) {
						continue;
					}
					chooseList.put(robotNameKey, currentChooseInfo);		
				}				
			}
		} catch (Exception e) {
			log.error("[RobotChooseManagerByMixed.chooseRobotByAutoTaskRobot] Catch on exception:{}",e.getMessage());
		}
		return chooseList;		
	}
	
	//选出所有机器人
	private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByAllRobot(TaskInfo taskInfo){
		ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
		try {					
			// Each normal robot gives one leg, from its current position straight to the task's
			// start node.
			List<RobotInfo> list = SpringUtils.getBean(RobotManager.class).getAllNormalRobotInfo();
			for (RobotInfo info : list) {				
				String robotNo = info.getRobotName();
				if(robotNo == null || robotNo.isEmpty()) {
					continue;
				}
				
				String remark = "AllRobot";
				String robotNameKey = remark + "-" + robotNo;
				ChooseRobotInfo chooseRobotInfo = new ChooseRobotInfo();
				chooseRobotInfo.setRobotNameKey(robotNameKey);
				chooseRobotInfo.setRobotName(robotNo);
				chooseRobotInfo.setStartPosition(info.getRobotPosition());
				chooseRobotInfo.setEndPosition(taskInfo.getStartNode());
				chooseRobotInfo.setRemark(remark);
				if(chooseList.containsKey(robotNameKey)) {
					continue;
				}
				chooseList.put(robotNameKey, chooseRobotInfo);	
			}
		} catch (Exception e) {
			log.error("[RobotChooseManagerByMixed.chooseRobotByAllRobot] Catch on exception:{}",e.getMessage());
		}
		return chooseList;		
	}
	
	
	//按照层数筛选空闲机器人
	private ConcurrentHashMap<String, ChooseRobotInfo> chooseRobotByChooseLayerIdle(TaskInfo taskInfo){
		ConcurrentHashMap<String, ChooseRobotInfo> chooseList = new ConcurrentHashMap<>();
		try {	
			 
			// The layer is read from configuration on every call, so a configuration change
			// applies to the next task.
			int currentValue = SpringUtils.getBean(BasicConfigManger.class).getWait_mode_choose_robot_layer();
			List<RobotInfo> list = SpringUtils.getBean(RobotManager.class).getAllIdleRobotInfoByLayer( currentValue );
			for (RobotInfo info : list) {				
				String robotNo = info.getRobotName();
				if(robotNo == null || robotNo.isEmpty()) {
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
				if(chooseList.containsKey(robotNameKey)) {
					continue;
				}
				chooseList.put(robotNameKey, chooseRobotInfo);	
			}
		} catch (Exception e) {
			// As in the other builders, a failure yields the partly filled map.
			log.error("[RobotChooseManagerByMixed.chooseRobotByChooseLayerIdle] Catch on exception:{}",e.getMessage());
		}
		return chooseList;		
	}
	
	//根据待处理工作计算出机器人
	public List<ChooseTaskInfo> calculateRobot(List<TaskInfo> handleList) {				
		// Each task is evaluated on its own through calculateRoutingCost, and tasks with no
		// reachable robot are left out of the result.
		List<ChooseTaskInfo> list = new ArrayList<>();
		try {	
			for (TaskInfo taskInfo : handleList) {
				ChooseTaskInfo chooseTaskInfo = new ChooseTaskInfo();	
				chooseTaskInfo.setTaskNo( taskInfo.getTaskNo() );
				
				chooseTaskInfo.setTaskPriority( taskInfo.getPriority() );
				
				boolean ret = calculateRoutingCost(chooseTaskInfo, taskInfo);
				if(ret) {
					list.add(chooseTaskInfo);
				}
			}
			
			//寻找最短距离
			if(!list.isEmpty()) {
				String runMode = SpringUtils.getBean(BasicConfigManger.class).getRun_mode();
				// The mode comparison ignores case; a mode other than these three leaves the list
				// in input order, and a null mode throws, which is caught so the unsorted list is
				// returned.
				boolean isNormal = runMode.equalsIgnoreCase("normal");
				boolean isWait = runMode.equalsIgnoreCase("wait");
				boolean isOut = runMode.equalsIgnoreCase("out");
				
				//若为正常模式,则按优先级排序,然后按最短路排序
				//若为等待模式或退出模式,则只按最短路排序
				if( isNormal ) {
					// Example: priorities 5 and 3 put the priority-5 task first; two priority-5
					// tasks at distances 10 and 20 are ordered 10 then 20.
					list.sort(Comparator.comparingLong(ChooseTaskInfo::getTaskPriority).reversed()
							 .thenComparingLong(ChooseTaskInfo::getDistance));
				}
				
				if( isWait || isOut ) {
					// Priority is ignored here, so a nearer low-priority task comes before a
					// farther high-priority one.
					list.sort(Comparator.comparingLong(ChooseTaskInfo::getDistance));
				}				
			}
		} catch (Exception e) {
			log.error("[RobotChooseManagerByMixed.calculateRobot] Catch on exception:{}",e.getMessage());
		} 
		
		return list;        
    }
	
	//计算可用机器人立体库的最短路距离 >=0
	private boolean calculateRoutingCost(ChooseTaskInfo chooseTaskInfo,TaskInfo taskInfo) {
		boolean ret =  false; 
		try {  
			// All four sources are queried on every call, whatever the mode; only the merge below
			// depends on it.
			ConcurrentHashMap<String, ChooseRobotInfo> allRobotList = chooseRobotByAllRobot(taskInfo);
			ConcurrentHashMap<String, ChooseRobotInfo> runningTaskList = chooseRobotByRunningTaskRobot(taskInfo);
			ConcurrentHashMap<String, ChooseRobotInfo> autoTaskList = chooseRobotByAutoTaskRobot(taskInfo);
			ConcurrentHashMap<String, ChooseRobotInfo> chooseLayerList = chooseRobotByChooseLayerIdle(taskInfo);
			ConcurrentHashMap<String, ChooseRobotInfo> allChooseList = new ConcurrentHashMap<>();
			
			String runMode =  SpringUtils.getBean(BasicConfigManger.class).getRun_mode();			
			boolean isNormal = runMode.equalsIgnoreCase("normal");
			boolean isWait = runMode.equalsIgnoreCase("wait");
			boolean isOut = runMode.equalsIgnoreCase("out");
			//若为正常模式,机器人来源 allRobotList,任务数少于机器人数时再加 runningTaskList,autoTaskList
			//若为等待模式,机器人来源 chooseLayerList
			//若为退出模式,机器人来源 allRobotList,runningTaskList,autoTaskList
			if(isNormal) {				
				allChooseList.putAll(allRobotList);
				List<String> robotList = SpringUtils.getBean(RobotManager.class).getAllRobotNo();
				long allTaskNumber = SpringUtils.getBean(AutomaticTaskManager.class).getAllTaskNumber();
				// Example: with 4 robots and 3 tasks in total, the running and auto-task legs are
				// added; with 4 tasks they are not.
				if(allTaskNumber < robotList.size()) {
					allChooseList.putAll(runningTaskList);
					allChooseList.putAll(autoTaskList);
				}
			}
			
			if(isWait) {
				allChooseList.putAll(chooseLayerList);
			}
			
			if(isOut) {
				allChooseList.putAll(allRobotList);
				allChooseList.putAll(runningTaskList);
				allChooseList.putAll(autoTaskList);
			}
		 
			// Filtering before routing keeps robots of another group out of the shuttle request.
			checkRobotGroup(allChooseList,taskInfo);		
			
			//转存计算返回结果，并在日志中记录
			calculateRobotList(allChooseList, taskInfo);  
			
			// Merges legs by plain robot name, so every leg of the same robot is summed, whatever
			// its source. Example: legs of 30 and 50 give 80. A negative leg makes the total
			// negative whatever the order: seen first, it is stored, and later legs keep -1; seen
			// later, it replaces the stored entry.
			ConcurrentHashMap<String, ChooseRobotInfo> newAllChooseList = new ConcurrentHashMap<>();
			for (ChooseRobotInfo info : allChooseList.values()) {
				long routeDist = info.getRouteDist();
				String robotName = info.getRobotName(); 
				if(routeDist < 0) {
					newAllChooseList.put(robotName, info); //有一段路径不可达,该机器人不参与选择
					continue;
				}
				
				if(newAllChooseList.containsKey(robotName)) {
					ChooseRobotInfo chooseRobotInfo = newAllChooseList.get(robotName);
					// The sum is written into the first stored leg's object, which then stands for
					// the robot.
					routeDist = chooseRobotInfo.getRouteDist() < 0 ? -1 : routeDist + chooseRobotInfo.getRouteDist();
					chooseRobotInfo.setRouteDist(routeDist); 
				}else{
					newAllChooseList.put(robotName, info);
				}
			}
			
			// A robot whose summed distance exceeds this bound is never chosen.
			long maxDistance = 999999999;
			for (ChooseRobotInfo info : newAllChooseList.values()) {
				long routeDist = info.getRouteDist();
				if(routeDist < 0) {					
					continue;
				}
				//取<=，距离相同时排在后面的优先
				if(routeDist <= maxDistance) {						
					maxDistance = routeDist;
					chooseTaskInfo.setRobotName(info.getRobotName());
					chooseTaskInfo.setTaskNo(taskInfo.getTaskNo());
					chooseTaskInfo.setDistance( info.getRouteDist() );
					ret = true;
				}								
			}	
			
			// The planned robot is written only when some robot was reachable.
			if(ret) {
				setTaskPlannedRobot(chooseTaskInfo.getRobotName(), taskInfo); //增加确定用机器人
			}
			
		} catch (Exception e) {
			log.error("[RobotChooseManagerByMixed.calculateRoutingCost] Catch on exception:{}",e.getMessage());
		}   
		// Returns false when no robot is reachable or an exception occurs before a choice is made.
		return ret;
	}
	
		
	/**
	 * Removes candidates whose robot has a non-empty group that differs from the task's group,
	 * compared without regard to case. Robots with no group or no RobotInfo stay, and a task
	 * without a group keeps every candidate. Removing during iteration is permitted, because
	 * ConcurrentHashMap iterators are weakly consistent.
	 */
	private void checkRobotGroup(ConcurrentHashMap<String, ChooseRobotInfo>  allChooseList,TaskInfo taskInfo) { 
		String taskGroup = taskInfo.getTaskGroup();
		if(taskGroup != null && !taskGroup.isEmpty()) { //有组号   
			for (Map.Entry<String, ChooseRobotInfo> entry : allChooseList.entrySet()) {
				ChooseRobotInfo info = entry.getValue();
				String robotName = info.getRobotName();
				RobotInfo robotInfo = SpringUtils.getBean(RobotManager.class).getRobotInfo(robotName);
				if(robotInfo != null) {
					String robotGroup = robotInfo.getRobotGroup();
					if(robotGroup != null && !robotGroup.isEmpty()) {
						if(!robotGroup.equalsIgnoreCase(taskGroup)) {
							//去除待选择机器人
							String key = entry.getKey();					
							allChooseList.remove(key);
						}
					}
				}
			}  
		}
	}
	
	
	/**
	 * Does nothing for a null or empty robot name or a null task; otherwise it stores the name on
	 * the task object, so the caller's TaskInfo is changed in place.
	 */
	private void setTaskPlannedRobot(String robotName,TaskInfo taskInfo) { 
		if(robotName == null || robotName.isEmpty() || taskInfo == null) {
			return;    
		}
		
		taskInfo.setPlannedRobotName(robotName);		
	}
	
}
