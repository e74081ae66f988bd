/*
 * Sends a JSON body by POST with the shared OkHttpClient and turns the reply into a JSON object.
 * forwardPost makes the call, logs it and parses the reply. post calls forwardPost and copies only
 * code, msg and data into an AjaxResult. Logging happens when the caller asks for it or when the
 * http_request_print_switch flag is on, and that flag is read on every call. Connection failures
 * and empty replies surface as exceptions for the caller to handle.
 */
package com.brameto.moiiom.common.utils.okhttp;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.DateUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;

import java.io.IOException;

import javax.annotation.Resource;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 以 JSON 格式 POST 到对端（WMS / 穿梭车调度），返回对端的 JSON 应答
 * 请求失败（无法连接、应答不是 JSON）时抛出异常，由调用方处理
 */
@Component
public class OkHttpUtil {
    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    @Resource
    private OkHttpClient okHttpClient;

    @Resource
    private BasicConfigManger basicConfigManger;

    /**
     * @param isPrintLog 是否打印请求和应答（http_request_print_switch 打开时全部打印）
     * @return 对端应答中的 code、msg、data
     */
    public AjaxResult post(String url, JSONObject body, boolean isPrintLog) throws IOException {
        // A key missing from the reply is stored as null, which overwrites the default 200 and
        // 操作成功 set by the AjaxResult constructor.
        JSONObject answer = forwardPost(url, body, isPrintLog);
        AjaxResult ajaxResult = new AjaxResult();
        ajaxResult.put(AjaxResult.CODE_TAG, answer.get(AjaxResult.CODE_TAG));
        ajaxResult.put(AjaxResult.MSG_TAG, answer.get(AjaxResult.MSG_TAG));
        ajaxResult.put(AjaxResult.DATA_TAG, answer.get(AjaxResult.DATA_TAG));
        return ajaxResult;
    }

    /**
     * @return 对端的 JSON 应答原样返回
     */
    public JSONObject forwardPost(String url, JSONObject body, boolean isPrintLog) throws IOException {
        String start = DateUtils.getCurrentTime();
        // A null body is sent as the empty object {} and does not fail.
        String request = body == null ? "{}" : body.toJSONString();
        Request httpRequest = new Request.Builder().url(url).post(RequestBody.create(request, JSON_TYPE)).build();
        // try-with-resources closes the response, even when parsing throws, so the connection goes
        // back to the client's pool.
        try (Response response = okHttpClient.newCall(httpRequest).execute()) {
            ResponseBody responseBody = response.body();
            String answer = responseBody == null ? "" : responseBody.string();
            // The HTTP status is only logged and never checked; whether the call succeeds depends
            // only on whether the answer parses.
            if (isPrintLog || basicConfigManger.isHttp_request_print_switch()) {
                log.info("[OkHttpUtil.post] requestTime[{}], responseTime[{}], httpUrl[{}], request[{}], status[{}], response[{}]",
                        start, DateUtils.getCurrentTime(), url, request, response.code(), answer);
            }
            JSONObject jsonObject = JSON.parseObject(answer);
            // An empty answer parses to null here and is reported as an IOException that carries
            // the status code and the URL.
            if (jsonObject == null) {
                throw new IOException("HTTP " + response.code() + " without JSON answer from " + url);
            }
            return jsonObject;
        }
    }
}
