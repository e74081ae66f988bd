/*
 * Exposes POST endpoints under /business/ that take task requests as raw JSON bodies and pass them
 * to Spring beans fetched through SpringUtils on every call. AutomaticTaskManager creates,
 * cancels, finishes and tops tasks, and RobotActionMonitor handles unlocking. The two SCADA
 * endpoints rewrite the taskNo field in the incoming body and then call takenTask, so all three
 * creation paths build the same VoNewTaskInfo and reach onReceiveNewTask. changeTaskStatus only
 * logs the body and replies with an empty data field.
 */
package com.brameto.moiiom.wcs.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.core.controller.BaseController;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.business.common.AutomaticDefines;
import com.brameto.moiiom.wcs.handler.manager.AutomaticTaskManager;
import com.brameto.moiiom.wcs.handler.manager.bean.vo.VoNewTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.data.vo.VoWmsCancelTask;
import com.brameto.moiiom.wcs.handler.monitor.RobotActionMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Title:Request from WMS </p>
 * <p>Description: Focus line and warehouse tasks</p>
 *
 */
@RestController
@RequestMapping("/business/")
public class BusinessController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(BusinessController.class);

    /**
     * <li>1.WMS 分派任务(包括: 寻址, 移动, 入库, 出库, 盘点, 取空托, 放空托, 恢复)</li>
     */
    @PostMapping("/takenTask")
    public AjaxResult takenTask(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] Created task [reqBody:{}]", reqBody);
        // 1. 数据赋值
        VoNewTaskInfo voNewTaskInfo = new VoNewTaskInfo();
        // Each field is copied by hand from the body, and fastjson2's getString and getInteger
        // return null for absent keys, so missing fields reach the manager as nulls instead of
        // failing here.
        voNewTaskInfo.setTaskNo(reqBody.getString("taskNo"));
        voNewTaskInfo.setStartNode(reqBody.getString("startNode"));
        voNewTaskInfo.setPalletCode(reqBody.getString("palletCode"));
        voNewTaskInfo.setDestNode(reqBody.getString("destNode"));
        voNewTaskInfo.setTaskType(reqBody.getInteger("taskType"));
        voNewTaskInfo.setPriority(reqBody.getInteger("priority"));
        // 2. 调用 AutomaticTaskManager 创建新任务
        AutomaticTaskManager manager = SpringUtils.getBean(AutomaticTaskManager.class);
        // The manager's AjaxResult is returned as is, and the success log below is written after
        // any normal return, whatever that result holds.
        AjaxResult ajaxResult = manager.onReceiveNewTask(voNewTaskInfo);
        log.info("[BusinessController] Created Task Success! [taskNo:{}],[palletCode:{}]", voNewTaskInfo.getTaskNo(),
                voNewTaskInfo.getPalletCode());
        return ajaxResult;
    }

    /**
     * <li>2.SCADA 手动分派任务(任务编号加 "manual-" 前缀)</li>
     */
    @PostMapping("/scadaTakenTask")
    public AjaxResult scadaTakenTask(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] Created scada task [reqBody:{}]", reqBody);
        // For example, taskNo "T100" becomes "manual-T100", while a null or empty value gets the
        // fixed number "manual-[X1Y1Z1|X1Y1Z1]", so takenTask always receives a non-empty manual
        // number.
        String taskNo = reqBody.getString("taskNo");
        if (taskNo != null && !taskNo.isEmpty()) {
            taskNo = "manual-" + taskNo;
        } else {
            taskNo = "manual-[X1Y1Z1|X1Y1Z1]";
        }
        // The new number must go back into the same body, because takenTask reads taskNo from
        // there and put replaces the old value.
        reqBody.put("taskNo", taskNo);
        return this.takenTask(reqBody);
    }

    /**
     * <li>3.SCADA 重新下发 WMS 任务</li>
     */
    @PostMapping("/scadaResendTakenTask")
    public AjaxResult scadaResendTakenTask(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] Created scada resend task [reqBody:{}]", reqBody);
        // getIntValue gives 0 for a missing or null taskType, so such a request passes the check
        // below only if one of the WMS constants equals 0.
        String taskNo = reqBody.getString("taskNo");
        int taskType = reqBody.getIntValue("taskType");
        // Unlike scadaTakenTask, a given taskNo is kept without a prefix, and only a null or empty
        // one gets the fixed resend number.
        if (taskNo == null || taskNo.isEmpty()) {
            taskNo = "manual-resend-[X1Y1Z1|X1Y1Z1]";
        }
        // 只接受 WMS 任务类型
        if (taskType == AutomaticDefines.WMS_TASK_TYPE_1 || taskType == AutomaticDefines.WMS_TASK_TYPE_2
                || taskType == AutomaticDefines.WMS_TASK_TYPE_3 || taskType == AutomaticDefines.WMS_TASK_TYPE_4
                || taskType == AutomaticDefines.WMS_TASK_TYPE_5) {
            // Only the five WMS type constants reach takenTask, which reads the number back from
            // the body.
            reqBody.put("taskNo", taskNo);
            return this.takenTask(reqBody);
        }
        // Any other type ends with this error result, and no task is created.
        String msg = "参数不合法! 请检查是不是WMS任务!";
        return AjaxResult.error(msg);
    }

    /**
     * <li>4.WMS 强制取消主任务</li>
     */
    @PostMapping("/cancelTask")
    public AjaxResult cancelTask(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] cancel task [reqBody:{}]", reqBody);
        // 1. 强制取消主任务
        AutomaticTaskManager manager = SpringUtils.getBean(AutomaticTaskManager.class);
        // The whole body goes to the manager, which picks out the fields it needs and builds the
        // reply.
        return manager.doCancelMainTask(reqBody);
    }

    /**
     * <li>5.WMS 强制完成指定任务</li>
     */
    @PostMapping("/finishTask")
    public AjaxResult finishTask(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] finish task [reqBody:{}]", reqBody);
        // 1. 强制完成主任务
        AutomaticTaskManager manager = SpringUtils.getBean(AutomaticTaskManager.class);
        // The body is forwarded unchanged, and the manager's result is the HTTP reply.
        return manager.doFinishMainTask(reqBody);
    }

    /**
     * <li>6.WMS 下发插单任务</li>
     */
    @PostMapping("/toppingTask")
    public AjaxResult toppingTask(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] topping task [reqBody:{}]", reqBody);
        // 1. 插单
        AutomaticTaskManager manager = SpringUtils.getBean(AutomaticTaskManager.class);
        // A topping request also passes the raw body straight to the manager without checking it
        // here.
        return manager.onToppingTask(reqBody);
    }

    /**
     * <li>7.WMS cancel wms task</li>
     */
    @PostMapping("/wmsCancelTask")
    public AjaxResult wmsCancelTask(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] wms cancel task [reqBody:{}]", reqBody);
        // 1. wms cancel task
        VoWmsCancelTask wmsCancelTask = JSON.parseObject(reqBody.toString(), VoWmsCancelTask.class);
        AutomaticTaskManager manager = SpringUtils.getBean(AutomaticTaskManager.class);
        // The body was re-serialized and bound to VoWmsCancelTask just above, so the manager gets
        // a typed bean filled by property name instead of the raw JSON.
        return manager.onWmsCancelWmsTask(wmsCancelTask);
    }

    /**
     * <li>8.WMS change task status</li>
     */
    @PostMapping("/changeTaskStatus")
    public AjaxResult changeTaskStatus(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] change Task Status [reqBody:{}]", reqBody);
        // A fresh AjaxResult with an empty data string is returned, and no task state is read or
        // changed here.
        AjaxResult ajaxResult = new AjaxResult();
        ajaxResult.put("data", "");
        return ajaxResult;
    }

    /**
     * <li>9. robot task unlock</li>
     */
    @PostMapping("/robotTaskUnlock")
    public AjaxResult robotUnlock(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] Unlock Task Status [reqBody:{}]", reqBody);
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        // Unlocking goes to RobotActionMonitor rather than the task manager, and its result is
        // returned unchanged.
        return actionMonitor.onRobotUnlock(reqBody);
    }

}
