/*
 * Receives callbacks from shuttle robots and relays them. Status reports arrive on two URLs,
 * /uploadRobotInfo and /xh/wcs/loc/taskCallback, and both pass the raw JSON body to the same
 * AutomaticTaskManager.shuttleUpdateTaskStatus call. Lock and path-validation requests go through
 * RequestToWms, and the JSONObject it returns is sent back as-is instead of an AjaxResult.
 * Handlers are looked up per request and nothing is cached.
 */
package com.brameto.moiiom.wcs.controller;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.handler.manager.AutomaticTaskManager;
import com.brameto.moiiom.wcs.handler.web.RequestToWms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Title: Request from Shuttle</p>
 * <p>Description: Includes status feedback</p>
 *
 */
@RestController
@RequestMapping("/shuttle")
public class ShuttleController {
    private static final Logger log = LoggerFactory.getLogger(ShuttleController.class);

    /**
     * <li>1.Shuttle 报顶状态和任务状态 (记录详情)</li>
     */
    @PostMapping("/uploadRobotInfo")
    public AjaxResult uploadRobotInfo(@RequestBody JSONObject reqBody) {
        // 0. 获取请求体
        log.info("[ShuttleController] receive robot Status. [reqBody:{}]", reqBody);
        AutomaticTaskManager manager = SpringUtils.getBean(AutomaticTaskManager.class);
        // Only this status route logs the incoming body; the taskCallback route sends the same
        // kind of body to the same method without logging.
        return manager.shuttleUpdateTaskStatus(reqBody);
    }

    /**
     * <li>2.上传子任务状态, 根据不同状态和同步结果决定后续动作</li>
     */
    @PostMapping("/xh/wcs/loc/taskCallback")
    public AjaxResult uploadTaskStatus(@RequestBody JSONObject reqBody) {
        AutomaticTaskManager manager = SpringUtils.getBean(AutomaticTaskManager.class);
        return manager.shuttleUpdateTaskStatus(reqBody);
    }

    /**
     * <li>3.尝试锁定/释放路径上所有Location</li>
     */
    @PostMapping("/xh/wcs/loc/tryLock")
    public JSONObject tryLock(@RequestBody JSONObject reqBody) {
        RequestToWms wmsController = SpringUtils.getBean(RequestToWms.class);
        JSONObject response = wmsController.forwardTryLock(reqBody);
        // The forwarded reply is returned untouched, so its shape is set by forwardTryLock, not by
        // this controller.
        return response;
    }

    /**
     * <li>4.尝试规划路径, 查看可达性</li>
     */
    @PostMapping("/xh/wcs/loc/pathValidation")
    public JSONObject pathValidation(@RequestBody JSONObject reqBody) {
        RequestToWms wmsController = SpringUtils.getBean(RequestToWms.class);
        JSONObject response = wmsController.forwardTryRoute(reqBody);
        // As with tryLock, the reply from forwardTryRoute is passed straight back to the caller.
        return response;
    }
}
