/*
 * Sends WCS data to a WMS over HTTP by appending a per-operation resource path to the configured
 * base URL and posting a JSON body through OkHttpUtil. Task status uploads report only success or
 * failure, while the three forwarding methods return the WMS reply as JSON. Every method catches
 * its own exceptions, so callers get false or a code 500 reply instead of a thrown error.
 */
package com.brameto.moiiom.wcs.handler.web;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.okhttp.OkHttpUtil;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RequestToWms {
    private static final Logger log = LoggerFactory.getLogger(RequestToWms.class);

    /**
     * Only the exact string "true" turns on simulation; any other value, or null, sends real
     * requests. Only commitTaskStatus checks this flag.
     */
    @Value("${auto.simulate_mode}")
    private String wmsTestMode;

    /**
     * Each resource path below is appended to this base by plain concatenation, with no separator
     * added.
     */
    @Value("${auto.wms_url}")
    private String wmsUrl;

    @Value("${auto.wms.wms_task_status_upload}")
    private String wmsTaskStatusResource;

    @Value("${auto.wms.wms_node_check_res}")
    private String wmsNodeCheckResource;

    @Value("${auto.wms.wms_route_check_res}")
    private String wmsRouteCheckResource;

    @Value("${auto.wms.wms_loc_status_res}")
    private String wmsLocStatusResource;


    @Resource
    private OkHttpUtil okHttpUtil;

    @PostConstruct
    public void init() {
    }

    /*
    推送任务状态到 WMS
     */
    public boolean commitTaskStatus(JSONObject taskStatusObj) {
        try {
            log.info("[RequestToWms.commitTaskStatus]:{}", taskStatusObj.toJSONString());
            // In simulation mode the request is logged but never sent, and the upload counts as a
            // success.
            if (wmsTestMode != null && wmsTestMode.equals("true")) return true; // 模拟模式，直接返回

            AjaxResult ajaxResult = this.okHttpUtil.post(wmsUrl + wmsTaskStatusResource, taskStatusObj, true);
            // A missing "code" entry or a non-numeric value throws here, and the catch turns that
            // into false.
            int code = Integer.parseInt(ajaxResult.get("code").toString());
            return code == 200;
        } catch (Exception ex) {
            log.error("[commitTaskStatus] Catch on exception : {}", ex.getMessage());
            return false;
        }
    }

    /*
    将节点加锁请求转发到 WMS
     */
    public JSONObject forwardTryLock(JSONObject taskStatusObj) {
        try {
            return this.okHttpUtil.forwardPost(wmsUrl + wmsNodeCheckResource, taskStatusObj, false);
        } catch (Exception ex) {
            log.error("[forwardTryLock] Catch on exception : {}", ex.getMessage());
            // 异常情况下，返回 code 500 及异常信息
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 500);
            // msg is null when the exception carries no message.
            jsonObject.put("msg", ex.getMessage());
            return jsonObject;
        }
    }

    /**
     * Posts to the route check resource and uses the same code 500 fallback as forwardTryLock; the
     * simulation flag is not checked.
     */
    public JSONObject forwardTryRoute(JSONObject taskStatusObj) {
        try {
            return this.okHttpUtil.forwardPost(wmsUrl + wmsRouteCheckResource, taskStatusObj, false);
        } catch (Exception ex) {
            log.error("[forwardTryRoute] Catch on exception : {}", ex.getMessage());
            // 异常情况下，返回 code 500 及异常信息
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 500);
            jsonObject.put("msg", ex.getMessage());
            return jsonObject;
        }
    }

    /**
     * Posts to the location status resource with the same fallback; this request is always sent,
     * even in simulation mode.
     */
    public JSONObject forwardLocStatus(JSONObject taskStatusObj) {
        try {
            return this.okHttpUtil.forwardPost(wmsUrl + wmsLocStatusResource, taskStatusObj, false);
        } catch (Exception ex) {
            log.error("[forwardLocStatus] Catch on exception : {}", ex.getMessage());
            // 异常情况下，返回 code 500 及异常信息
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 500);
            jsonObject.put("msg", ex.getMessage());
            return jsonObject;
        }
    }
}
