/*
 * Gives POST endpoints under /business/ for manual robot control. Each one logs the body and hands
 * it whole to one method of RobotActionMonitor, fetched through SpringUtils on every call, and
 * returns that method's AjaxResult unchanged. These paths share the /business/ prefix with the
 * other controllers, so they must stay distinct from theirs. The log lines carry the tag
 * "[BusinessController]".
 */
package com.brameto.moiiom.wcs.controller;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.core.controller.BaseController;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.handler.monitor.RobotActionMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Title: Request from MOIIOM</p>
 * <p>Description: Control shuttle action</p>
 *
 */
@RestController
@RequestMapping("/business/")
public class RobotController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(RobotController.class);

    /**
     * <li>1.恢复Robot至待命状态(Ready)</li>
     */
    @PostMapping("/restoreRobot")
    public AjaxResult restoreRobot(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] restoreRobot[reqBody:{}]", reqBody);
        // Restoring a robot's state is left to the monitor, which reads what it needs from the raw
        // body.
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        return actionMonitor.onRobotRestoreState(reqBody);
    }

    /**
     * <li>2.控制Shuttle动作</li>
     */
    @PostMapping("/robotAction")
    public AjaxResult robotAction(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] robotAction [reqBody:{}]", reqBody);
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        // The action request is not checked here, so a malformed body is answered by the monitor's
        // result.
        return actionMonitor.onRobotAction(reqBody);
    }

    /**
     * <li>3.进入/退出维护模式</li>
     */
    @PostMapping("/robotMaintenance")
    public AjaxResult robotMaintenance(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] robotMaintenance [reqBody:{}]", reqBody);
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        // Both entering and leaving maintenance go through this one endpoint, and the monitor
        // tells the two apart from the body.
        return actionMonitor.onRobotMaintenance(reqBody);
    }

    /**
     * <li>4.指定Shuttle移动至指定节点</li>
     */
    @PostMapping("/robotMove")
    public AjaxResult robotMove(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] robotMove [reqBody:{}]", reqBody);
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        // The robot and target node are read from the body inside the monitor, not here.
        return actionMonitor.onRobotMove(reqBody);
    }

    /**
     * <li>5.重新设置主任务(普通: 入库, 出库, 移动, 盘点|盘点，入库，出库，移动, 空载, 取托，放托)</li>
     */
    @PostMapping("/robotTaskRetry")
    public AjaxResult robotTaskRetry(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] robotTaskRetry [reqBody:{}]", reqBody);
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        // A retry goes through a separate monitor method from a resend, so the two requests can't
        // be swapped without changing the caller.
        return actionMonitor.onRobotRetry(reqBody);
    }

    /**
     * <li>6.重新下发主任务给微车（主任务编号不变）</li>
     */
    @PostMapping("/robotTaskReSend")
    public AjaxResult robotTaskReSend(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] robotTaskReSend [reqBody:{}]", reqBody);
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        // A resend is routed to its own monitor method, onRobotReSend.
        return actionMonitor.onRobotReSend(reqBody);
    }

    /**
     * <li>7.取消所有正在执行的任务</li>
     */
    @PostMapping("/robotTaskCancel")
    public AjaxResult robotTaskCancel(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] robotTaskCancel [reqBody:{}]", reqBody);
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        // Cancelling is passed straight to the monitor, and its result becomes the reply.
        return actionMonitor.onRobotTaskCancel(reqBody);
    }

    /**
     * <li>8.所有Robot移动至Home点待命</li>
     */
    @PostMapping("/allRobotHoming")
    public AjaxResult allRobotHoming(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] allRobotHoming [reqBody:{}]", reqBody);
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        // This batch request goes to the monitor in one call, and the body is forwarded as
        // received.
        return actionMonitor.onAllRobotHoming(reqBody);
    }

    /**
     * <li>9.批处理: 所有Robot移动至Charging点充电...</li>
     */
    @PostMapping("/allRobotCharging")
    public AjaxResult allRobotCharging(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[BusinessController] allRobotCharging [reqBody:{}]", reqBody);
        RobotActionMonitor actionMonitor = SpringUtils.getBean(RobotActionMonitor.class);
        // Charging, like homing, is a single monitor call that returns one combined AjaxResult.
        return actionMonitor.onAllRobotCharging(reqBody);
    }

}
