/*
 * Posts each body of a list as JSON to one URL with OkHttp's asynchronous calls, retries each
 * failed call up to a limit, and blocks until every request has a final outcome. The calls share
 * three objects: a results list pre-sized with one null slot per body, a latch counted down
 * whenever a slot's outcome is recorded, and a list of batch-level system errors. The order is
 * fixed: validate, enqueue every request, await the latch, then wrap everything in a BatchResult
 * whose overall flag is computed once in its constructor.
 */
package com.brameto.moiiom.wcs.util;

import com.brameto.moiiom.common.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Resource;

import lombok.Data;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 精简版HTTP批量请求服务 - 带重试功能
 * 功能：支持并发异步发送批量POST请求，等待全部完成，支持重试，接口可复用
 */
@Service
public class SimpleHttpBatchService {

    private static final Logger log = LoggerFactory.getLogger(SimpleHttpBatchService.class);
    private static final MediaType JSON = MediaType.get("application/json");

    @Resource
    private OkHttpClient httpClient;


    /***
     * 批量并发执行请求(带重试)
     * @param httpUrl : 服务的地址
     * @param bodies : 请求内容
     * @param maxRetries : 最大重试次数
     * @param isPrintLog : 是否打印日志
     */
    public BatchResult executeBatch(final String httpUrl, final List<String> bodies, final int maxRetries,boolean isPrintLog) {
        // Captured before sending so the optional log line shows the original request list
        // alongside start and end times.
        String strRequest = String.valueOf(bodies);
        String start = DateUtils.getCurrentTime();
        // 1. 参数验证(包括重试次数)
        List<String> errors = validateParameters(httpUrl, bodies, maxRetries);
        // Invalid input returns at once without sending anything; an empty but non-null list
        // passes validation, gives a zero-count latch that releases immediately, and yields an
        // empty result.
        if (!errors.isEmpty()) {
            return createValidationErrorResult(bodies, errors);
        }

        final int count = bodies.size();
        // Slots are pre-filled with nulls so callbacks on OkHttp threads can set their own index
        // concurrently, which keeps results in input order whatever order responses arrive in.
        final List<RequestResult> results = new CopyOnWriteArrayList<>(Collections.nCopies(count, null));
        final CountDownLatch latch = new CountDownLatch(count);
        final List<String> systemErrors = new CopyOnWriteArrayList<>();

        // 2. 初始化并发请求(带重试循环)
        for (int i = 0; i < count; i++) {
            // Only enqueues the call, so the loop does not wait for any response; a bad URL fails
            // every body separately through the catch below.
            processSingleRequest(httpUrl, bodies.get(i), i, results, latch, systemErrors, maxRetries);
        }

        // 3. 等待所有请求完成
        awaitCompletion(latch, systemErrors);
        String end = DateUtils.getCurrentTime();

        BatchResult result = new BatchResult(results, systemErrors);

        if(isPrintLog) {
            log.info("[executeBatchPost] requestTime[{}], responseTime[{}], httpUrl[{}], request[{}], response[{}]",
                    start, end, httpUrl, strRequest, result);
        }

        return result;
    }

    /**
     * 处理单个请求(包含重试逻辑)
     */
    private void processSingleRequest(
            final String httpUrl,
            final String requestBody,
            final int index,
            final List<RequestResult> results,
            final CountDownLatch latch,
            final List<String> systemErrors,
            final int maxRetries
    ) {
        // Request.Builder.url throws IllegalArgumentException for a malformed URL, so build
        // failures are recorded per index instead of escaping the batch.
        try {
            Request request = buildHttpRequest(httpUrl, requestBody);
            executeAsyncWithRetry(request, index, results, latch, systemErrors, maxRetries);
        } catch (IllegalArgumentException ex) {
            handleRequestBuildFailure(index, results, latch, systemErrors, ex);
        }
    }

    /**
     * 构建HTTP请求
     */
    private Request buildHttpRequest(String url, String body) {
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, body))
                .build();
    }

    /**
     * 异步执行请求(带重试逻辑)
     */
    private void executeAsyncWithRetry(
            final Request request,
            final int index,
            final List<RequestResult> results,
            final CountDownLatch latch,
            final List<String> systemErrors,
            final int maxRetries
    ) {
        // One Callback instance serves a request and all its retries, so currentRetry accumulates
        // across attempts.
        httpClient.newCall(request).enqueue(new Callback() {

            /**
             * 当前重试计数器
             */
            private int currentRetry = 0;
            // Kept because an OkHttp Call runs only once; each retry needs a fresh Call built from
            // the same Request.
            private final Request originalRequest = request;

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the body; a non-2xx status and a failure reading the
                // body both take the retryable error path.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        handleError("HTTP status " + response.code());
                        return;
                    }
                    handleSuccess(body != null ? body.string() : "");
                } catch (Exception e) {
                    handleError("Response parsing error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handleError("Network failure: " + e.getMessage());
            }

            private void handleSuccess(String responseBody) {
                recordResult(true, responseBody, null);
            }

            private void handleError(String errorMsg) {
                if (shouldRetry()) {
                    performRetry();
                } else {
                    recordFinalFailure(errorMsg);
                }
            }

            // The counter is incremented before the retry is sent. With maxRetries = 2, the first
            // two failures retry; the third failure finds currentRetry = 2, so the request ends
            // after three attempts with retries = 2. With 0, there is a single attempt.
            private boolean shouldRetry() {
                if (currentRetry >= maxRetries) {
                    return false;
                }
                currentRetry++;
                return true;
            }

            private void performRetry() {
                try {
                    Call newCall = httpClient.newCall(originalRequest);
                    newCall.enqueue(this);
                } catch (IllegalStateException e) {
                    // 处理客户端关闭异常
                    systemErrors.add("Client shutdown during retry: " + e.getMessage());
                    // Recording the failure here still counts the latch down, so awaitCompletion
                    // is not left waiting on a request that was never re-sent.
                    recordResult(false, null, "Service unavailable");
                }
            }

            private void recordFinalFailure(String errorMsg) {
                String finalError = "Max retries (" + maxRetries + ") reached: " + errorMsg;
                recordResult(false, null, finalError);
            }

            // Stores the number of retries actually made, then releases this request's share of
            // the latch.
            private void recordResult(boolean success, String data, String error) {
                results.set(index, new RequestResult(
                        index, success, data, error, currentRetry
                ));
                latch.countDown();
            }
        });
    }

    /**
     * 参数验证(包括重试次数)
     */
    private List<String> validateParameters(String url, List<String> bodies, int maxRetries) {
        // An empty list of bodies is not treated as an error here.
        List<String> errors = new ArrayList<>(3);

        if (url == null || url.isEmpty()) {
            errors.add("URL is required");
        }

        if (bodies == null) {
            errors.add("Request bodies cannot be null");
        }

        if (maxRetries < 0) {
            errors.add("Retry count cannot be negative");
        }

        return errors;
    }

    /**
     * 创建验证错误结果
     */
    private BatchResult createValidationErrorResult(List<String> bodies, List<String> errors) {
        // When bodies is null, the result list is empty; the validation messages double as system
        // errors, so allHttpSuccess comes out false.
        int count = bodies != null ? bodies.size() : 0;
        List<RequestResult> results = new ArrayList<>(count);

        String errorMsg = "Parameter validation failed: " + String.join(", ", errors);
        for (int i = 0; i < count; i++) {
            results.add(new RequestResult(i, false, null, errorMsg, 0));
        }

        return new BatchResult(results, errors);
    }

    /**
     * 处理请求构建失败
     */
    private void handleRequestBuildFailure(
            int index,
            List<RequestResult> results,
            CountDownLatch latch,
            List<String> systemErrors,
            Exception ex
    ) {
        // Fills the slot and counts down just as a callback would, keeping the latch count matched
        // to the number of bodies.
        results.set(index, new RequestResult(
                index, false, null,
                "Request construction failed: " + ex.getMessage(),
                0
        ));
        latch.countDown();
        systemErrors.add("Request " + index + " initialization failed");
    }

    /**
     * 等待所有请求完成
     */
    private void awaitCompletion(CountDownLatch latch, List<String> systemErrors) {
        try {
            // Waits with no timeout. On interrupt, the flag is restored and an error added; slots
            // of unfinished requests can remain null.
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            systemErrors.add("Processing interrupted: " + ex.getMessage());
        }
    }

    //------ 数据结构定义 ------//

    /**
     * 单个请求结果(含重试次数)
     */
    @Data
    public static class RequestResult {
        private final int index;
        private final boolean httpSuccess;
        private final String rawResponse;
        private final String error;
        /**
         * For failures that happen before any call is sent, this is 0.
         */
        private final int retries; // 实际重试次数

        public RequestResult(int index, boolean httpSuccess,
                             String rawResponse, String error, int retries) {
            this.index = index;
            this.httpSuccess = httpSuccess;
            this.rawResponse = rawResponse;
            this.error = error;
            this.retries = retries;
        }
    }

    /**
     * 批量请求结果集合
     */
    @Data
    public static class BatchResult {
        private final List<RequestResult> results;
        private final List<String> systemErrors;
        private final boolean allHttpSuccess;

        public BatchResult(List<RequestResult> results, List<String> systemErrors) {
            // Wrapped as unmodifiable views over the lists passed in.
            this.results = Collections.unmodifiableList(results);
            this.systemErrors = Collections.unmodifiableList(systemErrors);
            // True only with no system errors and every result successful; an empty batch with no
            // errors therefore counts as successful, and any system error short-circuits the
            // stream so null slots are not inspected.
            this.allHttpSuccess = systemErrors.isEmpty() &&
                    results.stream().allMatch(RequestResult::isHttpSuccess);
        }
    }
}
