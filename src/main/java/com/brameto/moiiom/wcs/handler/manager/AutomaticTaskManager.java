/*
 * Keeps an in-memory registry of transport tasks, keyed by task number, and offers operations to
 * create, cancel, finish, prioritise and status-update those tasks. A new task is saved to the
 * database before it enters the registry. The state-changing operations run under a Redisson
 * distributed lock on the operation key, while handleWcsTask takes a separate monitor lock to
 * resend cached robot tasks and then hand initialized tasks to the robot-choosing strategy named
 * in configuration. checkFinishTask removes terminal tasks after a delay and reconciles stale ones
 * with the database. Cancel and finish requests for numbers absent from the registry fall back to
 * RobotAutoTaskManager's automatic tasks.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.StringUtils;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.business.common.AutomaticDefines;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBusinessTask;
import com.brameto.moiiom.wcs.business.enums.RobotState;
import com.brameto.moiiom.wcs.business.enums.SvrTaskStatus;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.chooseRules.RobotChooseManagerByAll;
import com.brameto.moiiom.wcs.handler.chooseRules.RobotChooseManagerByIdleFirst;
import com.brameto.moiiom.wcs.handler.chooseRules.RobotChooseManagerByMixedNew;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotAutoTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.vo.VoNewTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.data.vo.VoWmsCancelTask;
import com.brameto.moiiom.wcs.handler.web.RequestToShuttle;
import com.brameto.moiiom.wcs.handler.web.data.CancelRobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.FinishRobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.RobotTaskRq;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * As a Spring component it is shared by all callers, so bundleDict and the counters below are
 * shared state; some methods fetch this same bean again through SpringUtils instead of using this.
 */
@Component
public class AutomaticTaskManager {
	private static final Logger log = LoggerFactory.getLogger(AutomaticTaskManager.class);
	@Resource
	private RedissonClient redisson;

	/**
	 * Name of the distributed lock held for the whole of handleWcsTask; getTaskManagerLockKey
	 * exposes it so other code can lock the same key.
	 */
	private static final String TASK_MONITOR_LOCK_KEY = "TASK_MANAGER_MONITOR_LOCK";
	/**
	 * Name of the distributed lock shared by the cancel, topping, finish and status-update
	 * operations, so these are serialised across every process using the same Redisson backend.
	 */
	private static final String TASK_MANAGER_MONITOR_OPERATION_LOCK = "TASK_MANAGER_MONITOR_OPERATION_LOCK";
	/**
	 * Tasks are added only in onReceiveNewTask and removed only in checkFinishTask, so finished,
	 * cancelled and error tasks stay visible here until cleanup removes them.
	 */
	private final ConcurrentHashMap<String, TaskInfo> bundleDict = new ConcurrentHashMap<>();

	/**
	 * Epoch milliseconds of the last checkFinishTask pass that found tasks; it starts at
	 * construction time, so idle time counts from startup when no task has arrived.
	 */
	private long lastTaskRunTime = System.currentTimeMillis();
	/**
	 * Snapshot counts written by handleWcsTask on each run; they are not kept in step with
	 * bundleDict between runs.
	 */
	private long initTaskNumber = 0l;
	private long allTaskNumber = 0l;

	/**
	 * 设置空闲时间
	 */
	public void setLastTaskRunTime(){
		this.lastTaskRunTime = System.currentTimeMillis();
	}

	/**
	 * 获取等待时间
	 */
	public long getTaskIdleTime(){
		// Whole seconds since lastTaskRunTime; for example, 125400 ms elapsed gives 125, because
		// integer division drops the remainder.
		long spanTime = System.currentTimeMillis() - this.lastTaskRunTime;
		return spanTime / 1000;
	}

	public long getTaskSize() {
		// Counts every entry, including terminal tasks not yet removed by checkFinishTask.
		return bundleDict.size();
	}

	public String getTaskManagerLockKey() {
		return TASK_MONITOR_LOCK_KEY;
	}

	/**
	 * 通过任务号获取TaskInfo
	 */
	public TaskInfo getTaskInfo(String taskNo) {
		if (taskNo == null || taskNo.isEmpty()) {
			return null;
		}
		return bundleDict.get(taskNo);
	}

	/**
	 * 通过机器人Name判断TaskInfo是否存在
	 */
	public TaskInfo getTaskInfoByRobot(String robotName) {
		if (robotName == null || robotName.isEmpty()) {
			return null;
		}
		// Linear scan that skips only FINISHED and CANCELLED tasks, so ERROR and other states
		// still count as holding the robot. The robot name is matched ignoring case. If two active
		// tasks name the same robot, which one is returned depends on the map's unspecified
		// iteration order.
		for (TaskInfo deviceJob : bundleDict.values()) {
			TaskState taskStatus = deviceJob.getTaskState();
			int status = taskStatus.getStatusIndex();

			if (status != TaskState.FINISHED.getStatusIndex() && status != TaskState.CANCELLED.getStatusIndex()) {
				String jobRobotName = deviceJob.getRobotName();
				if (robotName.equalsIgnoreCase(jobRobotName)) {
					return deviceJob;
				}
			}
		}
		return null;
	}

	/**
	 * 接收并保存新任务
	 */
	public synchronized AjaxResult onReceiveNewTask(VoNewTaskInfo voNewTaskInfo) {
		// Because the method is synchronized, the duplicate check and the put are atomic within
		// this process. The order is group lookup, then database save, then registry insert, so a
		// failed save leaves no in-memory task; any exception becomes an error result carrying its
		// message.
		try {
			String taskNo = voNewTaskInfo.getTaskNo();
			TaskInfo oldJobInfo = bundleDict.get(taskNo);
			// A repeated task number is rejected before anything is written; for example, a second
			// request for an existing number returns "task exist".
			if (oldJobInfo != null) {
				return AjaxResult.error("task exist");
			}
			String startNode = voNewTaskInfo.getStartNode();
			String destNode = voNewTaskInfo.getDestNode();
			int taskType = voNewTaskInfo.getTaskType();
			int priority = voNewTaskInfo.getPriority();
			String palletCode = voNewTaskInfo.getPalletCode();

			TaskInfo wcsTaskInfo = new TaskInfo(taskNo, startNode, destNode, taskType);
			wcsTaskInfo.setPriority(priority);
			wcsTaskInfo.setPalletCode(palletCode);

			//获取任务的组别和楼层信息
			TaskGroupManger taskGroupManger = SpringUtils.getBean(TaskGroupManger.class);
			// Fills in the task group and the start and destination floors, which the entity below
			// copies, so this call must come before the entity is built.
			taskGroupManger.setTaskGroup(wcsTaskInfo);

			BusinessTaskEntity task = new BusinessTaskEntity();
			task.setTaskNo(taskNo);
			task.setTaskType(taskType);
			task.setAutoTaskType(0);
			task.setStartNode(startNode);
			task.setDestNode(destNode);
			task.setTaskGroup(wcsTaskInfo.getTaskGroup());
			task.setStartFloor(wcsTaskInfo.getStartFloor());
			task.setDestFloor(wcsTaskInfo.getDestFloor());
			task.setPriority(priority);
			task.setPalletCode(palletCode);
			// The stored status, creation time and update time all come from the freshly built
			// TaskInfo, so the database row starts in the task's initial state.
			task.setTaskStatus(wcsTaskInfo.getTaskState().getStatusName());
			task.setCreateTime(new Date(wcsTaskInfo.getCreateTime()));
			task.setUpdateTime(new Date(wcsTaskInfo.getCreateTime()));

			DatabaseManagerByBusinessTask databaseManager = SpringUtils.getBean(DatabaseManagerByBusinessTask.class);

			// The database save is the gate: the registry and the status binding are touched only
			// after it succeeds.
			boolean isSave = databaseManager.saveTaskInfo(task);
			if(!isSave){
				return AjaxResult.error("task save fail!");
			}

			bundleDict.put(taskNo, wcsTaskInfo);

			TasksStatusManager tasksStatusManager = SpringUtils.getBean(TasksStatusManager.class);
			// The binding result is reported to the caller as bindRet but does not turn the
			// response into an error.
			boolean bindRet = tasksStatusManager.addBusinessOnTask(taskNo,SvrTaskStatus.INITIALIZED.getStatusName());

			AjaxResult ajaxResult = AjaxResult.success();
			ajaxResult.put("taskNo", voNewTaskInfo.getTaskNo());
			ajaxResult.put("bindRet", bindRet);

			return ajaxResult;
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		}
	}

	/**
	 * 取消WMS下发的任务
	 */
	public synchronized AjaxResult onWmsCancelWmsTask(VoWmsCancelTask wmsCancelTask){
		RLock rLock = redisson.getLock(TASK_MANAGER_MONITOR_OPERATION_LOCK);
		// Both the method's monitor and the distributed operation lock are held, so this cancel
		// excludes other local synchronized calls and other processes' operations.
		try {
			rLock.lock();//获得锁

			if (wmsCancelTask == null || wmsCancelTask.getTaskIds() == null) {
				return AjaxResult.error("can not found Task!");
			}
			List<String> cancelList = new ArrayList<>();
			List<String> unknownList = new ArrayList<>();
			List<String> runningList = new ArrayList<>();
			List<String> taskIds = wmsCancelTask.getTaskIds();
			// Each id is sorted into one of four cases. An already cancelled task goes to
			// cancelList. A started task (index above INITIALIZED) is marked cancelled, goes to
			// runningList, and has a cancel sent to its robot. Any other known task is marked
			// cancelled and goes to cancelList, and an unknown id goes to unknownList. For
			// example, ids A (initialized), B (running) and C (absent) give cancelList [A],
			// runningList [B] and unknownList [C].
			for (String taskId : taskIds) {
				TaskInfo deviceJob = bundleDict.get(taskId);
				if (deviceJob != null) {
					if (deviceJob.getTaskState() == TaskState.CANCELLED) {
						cancelList.add(taskId);
						continue;
					}
					SendRobotTaskManager sendRobotTaskManager = SpringUtils.getBean(SendRobotTaskManager.class);
					// The robot's cached pending task is dropped before the state changes, so
					// sendUnBeginTask will not resend it.
					sendRobotTaskManager.removeCacheTaskInfo(deviceJob.getRobotName());

					int statusIndex = deviceJob.getTaskState().getStatusIndex();
					if(statusIndex > TaskState.INITIALIZED.getStatusIndex()){
						deviceJob.setTaskState(TaskState.CANCELLED);
						runningList.add(taskId);

						CancelRobotInfoRq infoRq = new CancelRobotInfoRq();
						infoRq.setRobotName(deviceJob.getRobotName());
						RequestToShuttle requestToShuttle = SpringUtils.getBean(RequestToShuttle.class);
						// The shuttle's boolean reply is not checked here; the task is already
						// marked cancelled whatever it answers.
						requestToShuttle.commitCancelTaskShuttle(infoRq);
					}else{
						deviceJob.setTaskState(TaskState.CANCELLED);
						cancelList.add(taskId);
					}
				} else {
					unknownList.add(taskId);
				}
			}
			// Success needs at least one cancelled or running id; the "list" key carries the same
			// list as cancelList.
			if (!cancelList.isEmpty() || !runningList.isEmpty()) {
				AjaxResult ajaxResult = AjaxResult.success("to cancel task now!");
				ajaxResult.put("list", cancelList);
				ajaxResult.put("runningList", runningList);
				ajaxResult.put("cancelList", cancelList);
				ajaxResult.put("unknownList", unknownList);
				return ajaxResult;
			}
			// Reached when every id was unknown or the id list was empty; the lists are still
			// attached so the caller can see which ids were unknown.
			AjaxResult ajaxResult = AjaxResult.error("can not found Task cancelList!");
			ajaxResult.put("list", cancelList);
			ajaxResult.put("runningList", runningList);
			ajaxResult.put("cancelList", cancelList);
			ajaxResult.put("unknownList", unknownList);
			return ajaxResult;
		} catch (Exception ex) {
			log.error("WmsTaskMonitor onWmsCancelWmsTask task error : {}", ex.getMessage());
			return AjaxResult.error(ex.getMessage());
		} finally {
			rLock.unlock();//释放锁
		}
	}

	/**
	 * 任务置顶
	 */
	public synchronized AjaxResult onToppingTask(JSONObject reqBody){
		RLock rLock = redisson.getLock(TASK_MANAGER_MONITOR_OPERATION_LOCK);
		try {
			rLock.lock();//获得锁

			String taskNo = reqBody.getString("taskNo");
			if(StringUtils.isEmpty(taskNo)){
				String msg = "任务号不能为空!";
				return AjaxResult.error(msg);
			}
			TaskInfo deviceJob = bundleDict.get(taskNo);
			if (deviceJob != null) {
				// Only the in-memory priority is overwritten with this fixed value; the stored
				// database row keeps its original priority.
				deviceJob.setPriority(99999999);
			}else{
				String msg = "该任务不支持置顶或者找不到该任务!";
				return AjaxResult.error(msg);
			}

			AjaxResult ajaxResult = AjaxResult.success();
			ajaxResult.put("taskNo", taskNo);

			return ajaxResult;
		} catch (Exception ex) {
			log.error("[onToppingTask] onToppingTask task error : {}", ex.getMessage());
			return AjaxResult.error(ex.getMessage());
		} finally {
			rLock.unlock();//释放锁
		}
	}

	/**
	 * 根据任务号取消主程序的任务
	 */
	public AjaxResult doCancelMainTask(JSONObject reqBody){
		RLock rLock = redisson.getLock(TASK_MANAGER_MONITOR_OPERATION_LOCK);
		// This method is not synchronized, so it relies on the distributed operation lock alone
		// for exclusion.
		try {
			rLock.lock();//获得锁

			String taskNo = reqBody.getString("taskNo");
			if(StringUtils.isEmpty(taskNo)){
				String msg = "任务号不能为空!";
				return AjaxResult.error(msg);
			}
			TaskInfo deviceJob = bundleDict.get(taskNo);
			if (deviceJob != null) {
				// Cancelling an already cancelled task succeeds without contacting the shuttle, so
				// repeated requests are harmless.
				if (deviceJob.getTaskState() == TaskState.CANCELLED) {
					return AjaxResult.success();
				}
				String robotName = deviceJob.getRobotName();
				CancelRobotInfoRq infoRq = new CancelRobotInfoRq();
				infoRq.setRobotName(robotName);
				RequestToShuttle requestToShuttle = SpringUtils.getBean(RequestToShuttle.class);
				// The shuttle must accept the cancel before any local change. On refusal, the task
				// state and the cached robot task are left untouched, and the shuttle's message is
				// returned through infoRq.getMsg().
				boolean ret = requestToShuttle.commitCancelTaskShuttle(infoRq);
				if(!ret){
					String msg = "任务取消失败! 调度响应失败! "+"[任务号:"+taskNo+"],[信息:"+infoRq.getMsg()+"]";
					return AjaxResult.error(msg);
				}

				SendRobotTaskManager sendRobotTaskManager = SpringUtils.getBean(SendRobotTaskManager.class);
				sendRobotTaskManager.removeCacheTaskInfo(deviceJob.getRobotName());

				// Both branches set CANCELLED; only the success message differs, telling the
				// caller whether the task had already started.
				int statusIndex = deviceJob.getTaskState().getStatusIndex();
				if(statusIndex > TaskState.INITIALIZED.getStatusIndex()){
					deviceJob.setTaskState(TaskState.CANCELLED);

					return AjaxResult.success("任务正在执行中!");
				}else{
					deviceJob.setTaskState(TaskState.CANCELLED);

					return AjaxResult.success();
				}
			}else{
				// 查找是否为自动任务
				RobotAutoTaskManager autoTaskManager = SpringUtils.getBean(RobotAutoTaskManager.class);
				RobotAutoTaskInfo autoTaskInfo = autoTaskManager.getRobotAutoTaskInfoByTaskNo(taskNo);
				if(autoTaskInfo==null){
					String msg = "任务取消失败! 找不到任务号! "+"[任务号:"+taskNo+"]";
					return AjaxResult.error(msg);
				}
				// 取消自动任务
				String robotName = autoTaskInfo.getRobotName();
				CancelRobotInfoRq infoRq = new CancelRobotInfoRq();
				infoRq.setRobotName(robotName);
				RequestToShuttle requestToShuttle = SpringUtils.getBean(RequestToShuttle.class);
				boolean ret = requestToShuttle.commitCancelTaskShuttle(infoRq);
				if(!ret){
					String msg = "任务取消失败! 调度响应失败! "+"[任务号:"+taskNo+"],[信息:"+infoRq.getMsg()+"]";
					return AjaxResult.error(msg);
				}
				// The automatic task's status is updated only after the shuttle accepts the
				// cancel, which mirrors the ordering used for registry tasks.
				autoTaskManager.updateAutoTaskStatus(taskNo, TaskState.CANCELLED.getStatusName());
				return AjaxResult.success();
			}
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		} finally {
			rLock.unlock();//释放锁
		}
	}

	/**
	 * 根据任务号完成主程序的任务
	 */
	public AjaxResult doFinishMainTask(JSONObject reqBody){
		RLock rLock = redisson.getLock(TASK_MANAGER_MONITOR_OPERATION_LOCK);
		try {
			rLock.lock();//获得锁

			String taskNo = reqBody.getString("taskNo");
			if(StringUtils.isEmpty(taskNo)){
				String msg = "任务号不能为空!";
				return AjaxResult.error(msg);
			}
			TaskInfo deviceJob = bundleDict.get(taskNo);
			if (deviceJob != null) {
				if (deviceJob.getTaskState() == TaskState.FINISHED) {
					return AjaxResult.success();
				}
				String robotName = deviceJob.getRobotName();
				RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
				RobotInfo robotInfo = robotManager.getRobotInfo(robotName);
				// The destination and robot position are compared only for logging and never block
				// the finish. A null destination node would throw, and the catch below turns that
				// into an error result.
				if (robotInfo != null) {
					String destNode = deviceJob.getDestNode();
					String robotPosition = robotInfo.getRobotPosition();
					if (!destNode.equalsIgnoreCase(robotPosition)) {
						log.info("[doFinishMainTask] The two positions are different! [taskNo:{}],[destNode:{}],[robotPosition:{}]",taskNo,destNode,robotPosition);
					} else {
						log.info("[doFinishMainTask] The two positions are the same! [taskNo:{}],[destNode:{}],[robotPosition:{}]",taskNo,destNode,robotPosition);
					}
				}

				FinishRobotInfoRq infoRq = new FinishRobotInfoRq();
				infoRq.setRobotName(robotName);
				infoRq.setTaskNo(deviceJob.getTaskNo());
				RequestToShuttle requestToShuttle = SpringUtils.getBean(RequestToShuttle.class);
				// As with cancel, the shuttle must confirm the finish before the cached robot task
				// is removed and the local state changes.
				boolean ret = requestToShuttle.commitFinishTaskShuttle(infoRq);
				if(!ret){
					String msg = "任务完成失败! 调度响应失败! "+"[任务号:"+taskNo+"],[信息:"+infoRq.getMsg()+"]";
					return AjaxResult.error(msg);
				}
				SendRobotTaskManager sendRobotTaskManager = SpringUtils.getBean(SendRobotTaskManager.class);
				sendRobotTaskManager.removeCacheTaskInfo(deviceJob.getRobotName());

				int statusIndex = deviceJob.getTaskState().getStatusIndex();
				// Both branches mark the task FINISHED; the message only says whether it had
				// already started.
				if(statusIndex > TaskState.INITIALIZED.getStatusIndex()){
					deviceJob.setTaskState(TaskState.FINISHED);

					return AjaxResult.success("任务正在执行中!");
				}else{
					deviceJob.setTaskState(TaskState.FINISHED);

					return AjaxResult.success();
				}
			}else{
				// 查找是否为自动任务
				RobotAutoTaskManager autoTaskManager = SpringUtils.getBean(RobotAutoTaskManager.class);
				RobotAutoTaskInfo autoTaskInfo = autoTaskManager.getRobotAutoTaskInfoByTaskNo(taskNo);
				if(autoTaskInfo == null){
					String msg = "任务完成失败! 找不到任务号! "+"[任务号:"+taskNo+"]";
					return AjaxResult.error(msg);
				}
				// 完成自动任务
				FinishRobotInfoRq infoRq = new FinishRobotInfoRq();
				infoRq.setRobotName(autoTaskInfo.getRobotName());
				infoRq.setTaskNo(autoTaskInfo.getTaskNo());
				RequestToShuttle requestToShuttle = SpringUtils.getBean(RequestToShuttle.class);
				boolean ret = requestToShuttle.commitFinishTaskShuttle(infoRq);
				if(!ret){
					String msg = "任务完成失败! 调度响应失败! "+"[任务号:"+taskNo+"],[信息:"+infoRq.getMsg()+"]";
					return AjaxResult.error(msg);
				}
				autoTaskManager.updateAutoTaskStatus(taskNo, TaskState.FINISHED.getStatusName());
				return AjaxResult.success();
			}
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		} finally {
			rLock.unlock();//释放锁
		}
	}

	/**
	 * 更新任务状态
	 */
	public AjaxResult shuttleUpdateTaskStatus(JSONObject reqBody){
		RLock rLock = redisson.getLock(TASK_MANAGER_MONITOR_OPERATION_LOCK);
		try {
			// This method applies status reports received from the shuttle. The raw status is
			// first mapped to a task state name, and a report that cannot be mapped returns a
			// success result with an explanatory message rather than an error.
			rLock.lock();//获得锁

			String taskNo = reqBody.getString("taskNo");
			String taskStatus = reqBody.getString("taskStatus");
			if(StringUtils.isEmpty(taskNo)){
				return AjaxResult.error("taskNo is null!");
			}
			log.info("[shuttleUpdateTaskStatus] receive shuttle Task Status. [reqBody:{}]",reqBody);
			if(StringUtils.isEmpty(taskStatus)){
				return AjaxResult.error("taskStatus is null!");
			}
			String wcsTaskStatus = convertWcsTaskStatus(taskStatus);
			if(wcsTaskStatus == null || wcsTaskStatus.isEmpty()){
				return AjaxResult.success("taskStatus is error!");
			}

			// Numbers with the AUTO- prefix go straight to RobotAutoTaskManager and are never
			// looked up in bundleDict; a failed update still returns success with a message.
			if(taskNo.startsWith("AUTO-")){
				// 判断是否为自动任务
				RobotAutoTaskManager manager = SpringUtils.getBean(RobotAutoTaskManager.class);
				boolean ret = manager.updateAutoTaskStatus(taskNo, wcsTaskStatus);
				if(ret){
					return AjaxResult.success();
				}else{
					return AjaxResult.success("taskStatus update fail! taskNo:"+taskNo);
				}
			}

			TaskInfo deviceJob = bundleDict.get(taskNo);
			if (deviceJob == null) {
				return AjaxResult.error("task is null!");
			}
			// Each check compares the converted name with one state, so one report changes the
			// task to at most the single matching state.
			if(wcsTaskStatus.equals(TaskState.INITIALIZED.getStatusName())){
				deviceJob.setTaskState(TaskState.INITIALIZED);
			}
			if(wcsTaskStatus.equals(TaskState.CANCELLED.getStatusName())){
				SendRobotTaskManager sendRobotTaskManager = SpringUtils.getBean(SendRobotTaskManager.class);
				// On a reported cancel, the robot's cached pending task is dropped first so it is
				// not resent.
				sendRobotTaskManager.removeCacheTaskInfo(deviceJob.getRobotName());
				deviceJob.setTaskState(TaskState.CANCELLED);
			}
			if(wcsTaskStatus.equals(TaskState.FINISHED_PARTIAL.getStatusName())){
				deviceJob.setTaskState(TaskState.FINISHED_PARTIAL);
			}
			if (wcsTaskStatus.equals(TaskState.FINISHED.getStatusName())){
				SendRobotTaskManager sendRobotTaskManager = SpringUtils.getBean(SendRobotTaskManager.class);
				// A reported finish is applied only when the robot has no cached pending task;
				// otherwise the state is left as it was.
				RobotTaskRq robotTaskRq = sendRobotTaskManager.getCacheTaskInfo(deviceJob.getRobotName());
				if (robotTaskRq == null) {
					deviceJob.setTaskState(TaskState.FINISHED);
				}
			}
			if (wcsTaskStatus.equals(TaskState.ERROR.getStatusName())){
				deviceJob.setTaskState(TaskState.ERROR);
			}

			return AjaxResult.success();
		} catch (Exception e) {
			return AjaxResult.error(e.getMessage());
		} finally {
			rLock.unlock();//释放锁
		}
	}

	/**
	 * Maps the shuttle's status strings onto task state names. RUNNING, ARRIVED and EXECUTING all
	 * become FINISHED_PARTIAL, ERROR and UNDEFINED become ERROR, and any other string yields null,
	 * which the caller treats as an unknown status. A null input would throw inside the switch, so
	 * callers check for empty first.
	 */
	private String convertWcsTaskStatus(String taskStatus){
		switch (taskStatus){
			case "TASK_STATUS_INIT":
				return TaskState.INITIALIZED.getStatusName();
			case "TASK_STATUS_RUNNING":
			case "TASK_STATUS_ARRIVED":
			case "TASK_STATUS_EXECUTING":
				return TaskState.FINISHED_PARTIAL.getStatusName();
			case "TASK_STATUS_FINISH":
				return TaskState.FINISHED.getStatusName();
			case "TASK_STATUS_CANCEL":
				return TaskState.CANCELLED.getStatusName();
			case "TASK_STATUS_ERROR":
			case "UNDEFINED":/* 未知 */
				return TaskState.ERROR.getStatusName();
			default:
				return null;
		}
	}

	/**
	 * 获取所有正在运行的机器人信息
	 */
	public List<RobotInfo> getAllRunningTaskRobot() {
		// Only FINISHED_PARTIAL tasks with a robot name and a known robot contribute; each
		// RobotInfo returned by RobotManager is stamped with its task number. On an exception the
		// entries gathered so far are returned.
		List<RobotInfo> robotList = new ArrayList<>();
		try {
			for (TaskInfo deviceJob : bundleDict.values()) {
				TaskState taskStatus = deviceJob.getTaskState();
				int status = taskStatus.getStatusIndex();
				if (status == TaskState.FINISHED.getStatusIndex() || status == TaskState.CANCELLED.getStatusIndex()) {
					continue;
				}else if (status == TaskState.FINISHED_PARTIAL.getStatusIndex()){
					String robotNo = deviceJob.getRobotName();
					if (robotNo == null || robotNo.isEmpty()) {
						continue;
					}
					RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
					RobotInfo info = robotManager.getRobotInfo(robotNo);
					if (info == null) {
						continue;
					}
					info.setRobotTaskNo(deviceJob.getTaskNo());
					robotList.add(info);
				}
			}
			return robotList;
		} catch (Exception e) {
			log.error("[getAllRunningRobot] Catch on exception:{}", e.getMessage());
			return robotList;
		}
	}

	/**
	 * 任务管理器任务列表
	 */
	public ConcurrentHashMap<String, TaskInfo> getAllTaskInfoMap() {
		// Returns a new map holding the same TaskInfo objects. It also has a side effect: any task
		// whose type is 0 is set to ERROR and left out, which later lets checkFinishTask remove
		// it.
		ConcurrentHashMap<String, TaskInfo> list = new ConcurrentHashMap<>();
		try {
			for (TaskInfo deviceJob : bundleDict.values()) {
				int taskType = deviceJob.getTaskType();
				if(taskType == 0){
					deviceJob.setTaskState(TaskState.ERROR);
					continue;
				}
				list.put(deviceJob.getTaskNo(), deviceJob);
			}
			return list;
		} catch (Exception e) {
			log.error("[getAllTaskInfo] Catch on exception:{}", e.getMessage());
			return new ConcurrentHashMap<>();
		}
	}

	/**
	 * 获取初始化的任务列表
	 */
	public ConcurrentHashMap<String, TaskInfo> getAllInitTaskMap() {
		// Same type-0 handling as getAllTaskInfoMap, but only tasks exactly in INITIALIZED state
		// are returned; an exception yields an empty map.
		try {
			ConcurrentHashMap<String, TaskInfo> list = new ConcurrentHashMap<>();
			for (TaskInfo deviceJob : bundleDict.values()) {
				int taskType = deviceJob.getTaskType();
				if(taskType == 0){
					deviceJob.setTaskState(TaskState.ERROR);
					continue;
				}
				int status = deviceJob.getTaskState().getStatusIndex();
				if (status == TaskState.INITIALIZED.getStatusIndex()){
					list.put(deviceJob.getTaskNo(), deviceJob);
				}
			}
			return list;
		} catch (Exception e) {
			log.error("[getAllInitTaskMap] Catch on exception:{}", e.getMessage());
			return new ConcurrentHashMap<>();
		}
	}

	public void handleWcsTask() {
		// The whole pass runs under the monitor lock. Cached tasks are resent first, then the
		// counters are refreshed, and only then is a strategy run, so an empty or missing rule
		// still leaves the counters updated.
		RLock rLock = redisson.getLock(TASK_MONITOR_LOCK_KEY);

		try {
			rLock.lock();

			// 发送还未开始执行的任务
			sendUnBeginTask();

			AutomaticTaskManager taskManager = SpringUtils.getBean(AutomaticTaskManager.class);
			taskManager.setAllTaskNumber(bundleDict.size());
			// The initialized-task snapshot is used only for the counter, the empty check and the
			// log; the chosen strategy reads tasks on its own.
			ConcurrentHashMap<String, TaskInfo> allInitTask = taskManager.getAllInitTaskMap();
			taskManager.setInitTaskNumber(allInitTask.size());

			if (allInitTask.isEmpty()) {
				return;
			}
			BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);

			String taskChooseRules = basicConfigManger.getTask_choose_rules();

			if(taskChooseRules==null || taskChooseRules.isEmpty()){
				log.error("[handleWcsTask] Task Choose Rules Is null!");
				return;
			}
			long startTime = System.currentTimeMillis();
			// The configured rule string picks the strategy, and a rule other than all, mixed or
			// idle only logs. For example, the rule "idle" runs RobotChooseManagerByIdleFirst.
			switch (taskChooseRules){
				case "all":
					RobotChooseManagerByAll robotTaskManagerByAll = SpringUtils.getBean(RobotChooseManagerByAll.class);
					robotTaskManagerByAll.handleTaskByAll();
					break;
				case "mixed":
					RobotChooseManagerByMixedNew robotTaskManagerByMixed = SpringUtils.getBean(RobotChooseManagerByMixedNew.class);
					robotTaskManagerByMixed.handleTaskByMixedNew();
					break;
				case "idle":
					RobotChooseManagerByIdleFirst robotTaskManagerByIdleFirst = SpringUtils.getBean(RobotChooseManagerByIdleFirst.class);
					robotTaskManagerByIdleFirst.handleTaskByIdleFirst();
					break;
				default:
					String msg = "[handleWcsTask] Task Choose Rules Is null!";
					log.info(msg);
					log.error(msg);
					break;
			}

			long endTime = System.currentTimeMillis();
			long spanTime = endTime - startTime;
			int allInitTaskSize = allInitTask.size();
			log.info("[handleWcsTask] handle Task! SpanTime:{}ms ,allInitTaskSize:{}",spanTime,allInitTaskSize);

		} catch (Exception e) {
			log.error("[handleWcsTask] Catch on exception:{}", e.getMessage());
		} finally {
			rLock.unlock();
		}
	}

	/**
	 * 判断待命点是否目标点
	 */
	public boolean checkRunningDestToPosition(String positionNo) {
		try {
			// An empty position returns true, and so does any exception, while an empty
			// destination list returns false.
			if (positionNo == null || positionNo.isEmpty()) {
				return true;
			}
			AutomaticTaskManager taskManager = SpringUtils.getBean(AutomaticTaskManager.class);
			List<String> destNodelist = taskManager.getAllWcsTaskDestNode();
			if (destNodelist.isEmpty()) {
				return false;
			}
			return destNodelist.contains(positionNo);
		} catch (Exception e) {
			log.error("[checkRunningDestToPosition] error : {}", e.getMessage());
			return true;
		}
	}

	/**
	 * 获取所有未结束WCS任务的目标点
	 */
	private List<String> getAllWcsTaskDestNode() {
		// Collects destinations of tasks not in FINISHED, CANCELLED, ERROR or UNDEFINED state.
		// Like the other scans it marks type-0 tasks as ERROR, and duplicates are kept.
		List<String> list = new ArrayList<>();
		try {
			for (TaskInfo deviceJob : bundleDict.values()) {
				int taskType = deviceJob.getTaskType();
				if(taskType == 0){
					deviceJob.setTaskState(TaskState.ERROR);
					continue;
				}
				int status = deviceJob.getTaskState().getStatusIndex();
				if (status == TaskState.FINISHED.getStatusIndex() || status == TaskState.CANCELLED.getStatusIndex() || status == TaskState.ERROR.getStatusIndex() ||status == TaskState.UNDEFINED.getStatusIndex()) {
					continue;
				}
				String destNode = deviceJob.getDestNode();
				list.add(destNode);
			}
			return list;
		} catch (Exception e) {
			return list;
		}
	}

	/**
	 * 发送所有未开始执行的任务
	 */
	private void sendUnBeginTask() {
		// Resends a robot's cached task only when the robot reports the standby status, compared
		// ignoring case, and holds a packet; robots with no RobotInfo are skipped.
		RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
		List<String> robotList = robotManager.getAllRobotNo();
		for (String robotNo : robotList) {
			RobotInfo info = robotManager.getRobotInfo(robotNo);
			if (info == null) {
				continue;
			}
			String currStatus = info.getRobotStatus();
			boolean infoHasPacket = info.isHasPacket();
			String statusName = RobotState.ROBOT_STAND_BY.getStatusName();
			if (statusName.equalsIgnoreCase(currStatus) && infoHasPacket) {
				SendRobotTaskManager sendRobotTaskManager = SpringUtils.getBean(SendRobotTaskManager.class);
				RobotTaskRq cacheTaskInfo = sendRobotTaskManager.getCacheTaskInfo(robotNo);
				if(cacheTaskInfo != null){
					sendRobotTaskManager.sendTask(cacheTaskInfo);
				}
			}
		}
	}

	/**
	 * 检查任务完成情况
	 */
	public void checkFinishTask() {
		// Tasks are collected during iteration and removed afterwards. A task updated more
		// recently than TASK_FINISH_REMOVE_TIME is skipped entirely, so the timeout check below
		// also waits for that delay.
		try {
			List<String> removeList = new ArrayList<>();
			List<String> timeoutList = new ArrayList<>();
			for (Map.Entry<String, TaskInfo> stringJobInfoEntry : bundleDict.entrySet()) {
				String taskNo = stringJobInfoEntry.getKey();
				TaskInfo deviceJob = bundleDict.get(taskNo);

				long spanTime = System.currentTimeMillis() - deviceJob.getUpdateTime();
				if (spanTime < AutomaticDefines.TASK_FINISH_REMOVE_TIME) {
					continue;
				}
				int statusIndex = deviceJob.getTaskState().getStatusIndex();
				// FINISHED, CANCELLED and ERROR tasks past the removal delay are queued for
				// removal, and only the remaining tasks are checked for timeout.
				if ( statusIndex == TaskState.FINISHED.getStatusIndex()) {
					removeList.add(taskNo);
					continue;
				}
				if ( statusIndex == TaskState.CANCELLED.getStatusIndex()) {
					removeList.add(taskNo);
					continue;
				}
				if ( statusIndex == TaskState.ERROR.getStatusIndex()) {
					removeList.add(taskNo);
					continue;
				}

				// 判断任务超时
				long time = System.currentTimeMillis() - deviceJob.getUpdateTime();
				if (time > AutomaticDefines.TASK_TIME_OUT) {//2h
					timeoutList.add(taskNo);
				}
			}
			if (!removeList.isEmpty()) {
				log.info("[checkTimeoutTask] removeTaskList : {}", removeList);
			}
			for (String taskNo : removeList) {
				bundleDict.remove(taskNo);
			}

			if (!timeoutList.isEmpty()) {
				// For each timed-out task, only the first stored row is read. Only a stored
				// FINISHED or CANCELLED status is adopted, and that makes the task eligible for
				// removal on a later pass.
				for (String taskNo : timeoutList) {
					DatabaseManagerByBusinessTask databaseManager = SpringUtils.getBean(DatabaseManagerByBusinessTask.class);
					List<BusinessTaskEntity> entities = databaseManager.queryTaskInfo(taskNo);
					if (entities == null || entities.isEmpty()) {
						continue;
					}
					TaskInfo deviceJob = bundleDict.get(taskNo);
					if (deviceJob != null) {
						BusinessTaskEntity binding = entities.iterator().next();
						String taskStatus = binding.getTaskStatus();
						String currentTaskState = deviceJob.getTaskState().getStatusName();
						if (!currentTaskState.equals(taskStatus)) {
							if (SvrTaskStatus.FINISHED.getStatusName().equals(taskStatus)) {
								deviceJob.setTaskState(TaskState.FINISHED);
							}
							if (SvrTaskStatus.CANCELLED.getStatusName().equals(taskStatus)) {
								deviceJob.setTaskState(TaskState.CANCELLED);
							}
						}
					}
				}
			}

			// A non-empty registry restarts the idle clock. An empty one keeps the last time and
			// logs how long it has been idle, in whole seconds.
			int taskSize = bundleDict.size();
			if (taskSize != 0) {
				setLastTaskRunTime();
			} else {
				long spanTime = System.currentTimeMillis() - this.lastTaskRunTime;
				long printTime = spanTime / 1000;
				log.info("[checkTimeoutTask] Task idle time:{}s",printTime);
			}
		} catch (Exception e) {
			log.error("[checkTimeoutTask] error : {}", e.getMessage());
		}
	}

	public long getLastTaskRunTime() {
		return lastTaskRunTime;
	}

	public void setLastTaskRunTime(long lastTaskRunTime) {
		this.lastTaskRunTime = lastTaskRunTime;
	}

	/**
	 * The count of initialized tasks as of the last handleWcsTask run.
	 */
	public long getInitTaskNumber() {
		return initTaskNumber;
	}

	public void setInitTaskNumber(long initTaskNumber) {
		this.initTaskNumber = initTaskNumber;
	}

	/**
	 * The registry size as of the last handleWcsTask run, including terminal tasks not yet
	 * removed.
	 */
	public long getAllTaskNumber() {
		return allTaskNumber;
	}

	public void setAllTaskNumber(long allTaskNumber) {
		this.allTaskNumber = allTaskNumber;
	}
}
