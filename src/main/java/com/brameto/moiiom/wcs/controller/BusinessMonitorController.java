/*
 * Exposes read-only monitoring over HTTP. Each POST endpoint under /business/ takes no request
 * body, fetches one monitor handler from SpringUtils at call time and returns that handler's
 * AjaxResult unchanged. The response content is decided entirely by RobotInfoMonitor,
 * TaskInfoMonitor or SystemInfoMonitor, and no state is kept between calls.
 */
package com.brameto.moiiom.wcs.controller;

import com.brameto.moiiom.common.core.controller.BaseController;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.handler.monitor.RobotInfoMonitor;
import com.brameto.moiiom.wcs.handler.monitor.SystemInfoMonitor;
import com.brameto.moiiom.wcs.handler.monitor.TaskInfoMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Title: Request From MoiioM </p>
 * <p>Description: Focus on the monitor controller</p>
 *
 */
@RestController
@RequestMapping("/business/")
public class BusinessMonitorController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(BusinessMonitorController.class);

    /**
     * <li>1.获取所有Robot信息</li>
     */
    @PostMapping("/getAllRobotInfo")
    public AjaxResult getAllRobotInfo() {
        // 1.获取所有Robot信息
        RobotInfoMonitor runMonitor = SpringUtils.getBean(RobotInfoMonitor.class);
        // The handler is looked up on every request rather than held in a field, and its result
        // goes back to the caller without filtering or wrapping.
        return runMonitor.getALLRobotStatus();
    }

    /**
     * <li>2.获取所有Task信息</li>
     */
    @PostMapping("/getAllWcsTask")
    public AjaxResult getAllWcsTask() {
        // 1.获取所有Task信息
        TaskInfoMonitor runMonitor = SpringUtils.getBean(TaskInfoMonitor.class);
        // Same pattern as the robot endpoint: the task list this monitor builds is exactly what
        // the client receives.
        return runMonitor.getAllWcsTask();
    }

    /**
     * <li>3.获取系统信息</li>
     */
    @PostMapping("/getSystemInfo")
    public AjaxResult getSystemInfo() {
        // 1.获取系统信息
        SystemInfoMonitor runMonitor = SpringUtils.getBean(SystemInfoMonitor.class);
        return runMonitor.systemInfo();
    }
}
