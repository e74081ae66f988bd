/*
 * Wraps the shuttle robot controller's HTTP interface for the warehouse control side. Each public
 * method builds a JSON body from a request object, posts it to the base URL plus a configured
 * path, and reduces the reply to a boolean, a list or a JSON object. Reply text under "msg" is
 * written back onto the request object, and route distances are stored on the caller's task map.
 * Route distances can be fetched as one combined request or as a batch of one request per task.
 * When simulate mode is on, most calls skip the network and report success.
 */
package com.brameto.moiiom.wcs.handler.web;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.okhttp.OkHttpUtil;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.handler.web.data.CancelRobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.FinishRobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.ResetRobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.RetryRobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.RobotInfoRq;
import com.brameto.moiiom.wcs.handler.web.data.RobotTaskRq;
import com.brameto.moiiom.wcs.handler.web.data.ShuttleModeChangeRq;
import com.brameto.moiiom.wcs.handler.web.data.ShuttleModeGetRq;
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoDetails;
import com.brameto.moiiom.wcs.handler.web.route.RobotRouteInfoRq;
import com.brameto.moiiom.wcs.util.SimpleHttpBatchService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * request to Shuttle Robot client
 */
@Component
public class RequestToShuttle {

    private static final Logger log = LoggerFactory.getLogger(RequestToShuttle.class);

    /**
     * Only the exact lower-case text "true" turns on simulate mode, since each check uses
     * equals("true"); any other value, or none, sends real requests.
     */
    @Value("${shuttle.simulate_mode}")
    private String shuttleTestMode;

    /**
     * Base address joined to every path field below by plain string concatenation, so any
     * separator between the two must be in the configured values.
     */
    @Value("${shuttle.shuttle_url}")
    private String shuttleUrl;

    /**
     * Path suffix used by both commitTaskShuttle and commitAutoTaskShuttle; the other suffixes
     * each belong to one request type below.
     */
    @Value("${shuttle.shuttle.shuttle_task_push}")
    private String shuttleTaskPush;

    @Value("${shuttle.shuttle.shuttle_task_cancel}")
    private String shuttleTaskCancel;

    @Value("${shuttle.shuttle.shuttle_task_retry}")
    private String shuttleTaskRetry;

    @Value("${shuttle.shuttle.shuttle_robot_status}")
    private String shuttleRobotStatus;

    @Value("${shuttle.shuttle.shuttle_robot_calcRoutes}")
    private String shuttleRobotCalcRoutes;

    @Value("${shuttle.shuttle.shuttle_robot_restore}")
    private String shuttleRobotRestore;

    @Value("${shuttle.shuttle.shuttle_node_status}")
    private String shuttleNodeStatus;

    @Value("${shuttle.shuttle.shuttle_node_block}")
    private String shuttleNodeBlock;

    @Value("${shuttle.shuttle.shuttle_lifter_status}")
    private String shuttleLifterStatus;

    @Value("${shuttle.shuttle.shuttle_taken_action}")
    private String shuttleTakenAction;

    @Value("${shuttle.shuttle.shuttle_relocate_robot}")
    private String shuttleRelocateRobot;

    @Value("${shuttle.shuttle.shuttle_mod_change}")
    private String shuttleModChange;

    /**
     * Configured from the mod_status property; getModByShuttle appends it to the base URL.
     */
    @Value("${shuttle.shuttle.shuttle_mod_status}")
    private String shuttleModGet;

    @PostConstruct
    public void init() {
    }

    /**
     * Sends every single request and every forwarded request in this class; the batch route lookup
     * uses batchService instead.
     */
    @Resource
    private OkHttpUtil okHttpUtil;

    /**
     * Runs the many-body route request in getRouteByBatchShuttle, with retries, and returns one
     * result per body plus any system errors.
     */
    @Resource
    private SimpleHttpBatchService batchService;

    /**
     * Health probe that posts an empty JSON object to the robot-status path and reports true only
     * when the reply code is exactly 200; the reply data is ignored.
     */
    public boolean checkShuttleStatus() {
        boolean ret = false;
        try {
            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            JSONObject jsonObject = new JSONObject();
            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleRobotStatus, jsonObject,true);
            // A missing "code" makes toString throw, and a non-numeric one makes parseInt throw;
            // either way the catch below turns it into false.
            int code = Integer.parseInt(ajaxResult.get("code").toString());
            if (code == 200) {
                ret = true;
            }
        }
        catch (Exception ex){
            ret = false;
            log.error("[checkShuttleStatus] Catch on exception : {}",ex.getMessage());
        }
        return ret;
    }

    /**
     * Asks the controller to change run mode; returns true on reply code 200, and leaves any reply
     * text on the request object for the caller to read.
     */
    public boolean commitModChangeShuttle(ShuttleModeChangeRq shuttleModeChangeRq) {
        boolean ret = false;
        try {
            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            // Serialising and reparsing turns the request bean into a JSONObject with the same
            // field names that serialisation gives the bean.
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(shuttleModeChangeRq));
            if (jsonObject == null) return false;

            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleModChange, jsonObject,true);

            int code = Integer.parseInt(ajaxResult.get("code").toString());
            // The message is copied before the code is checked, so the caller gets the
            // controller's reason on failure as well as on success; if the code could not be
            // parsed, no message is copied.
            Object object = ajaxResult.get("msg");
            if (object != null) {
                String msg = object.toString();
                shuttleModeChangeRq.setMsg(msg);
            }

            if (code == 200) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        catch (Exception ex){
            ret = false;
            log.error("[commitModChangeShuttle] Catch on exception : {}",ex.getMessage());
        }
        return ret;
    }

    /**
     * Reads the current run mode: the reply's "msg" text is the mode, stored as both msg and
     * runMode on the request, and the return value only says whether the code was 200.
     */
    public boolean getModByShuttle(ShuttleModeGetRq shuttleModeGetRq) {
        boolean ret = false;
        try {
            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(shuttleModeGetRq));
            if (jsonObject == null) return false;

            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleModGet, jsonObject,false);
            int code = Integer.parseInt(ajaxResult.get("code").toString());
            Object object = ajaxResult.get("msg");
            if (object != null) {
                String msg = object.toString();
                shuttleModeGetRq.setMsg(msg);
                shuttleModeGetRq.setRunMode(msg);
            }

            if (code == 200) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        catch (Exception ex){
            ret = false;
            log.error("[getModByShuttle] Catch on exception : {}",ex.getMessage());
        }
        return ret;
    }

    /**
     * Pushes one task to the controller. On code 200 it returns true, otherwise false, and any
     * reply message is copied onto robotTaskRq.
     */
    public boolean commitTaskShuttle(RobotTaskRq robotTaskRq) {
        boolean ret = false;
        try {
            // Logged before the simulate check, so tasks are recorded even when nothing is sent.
            log.info("[RequestToWms.commitTaskShuttle]:{}",robotTaskRq);

            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(robotTaskRq));
            if (jsonObject == null) return false;

            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleTaskPush, jsonObject,true);

            int code = Integer.parseInt(ajaxResult.get("code").toString());
            Object object = ajaxResult.get("msg");
            if (object != null) {
                String msg = object.toString();
                robotTaskRq.setMsg(msg);
            }

            if (code == 200) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        catch (Exception ex){
            ret = false;
            log.error("[commitTaskShuttle] Catch on exception : {}",ex.getMessage());
        }
        return ret;
    }

    /**
     * Same push and path as commitTaskShuttle, but it also looks at the reply text for a node name
     * the caller can read back.
     */
    public boolean commitAutoTaskShuttle(RobotTaskRq robotTaskRq) {
        boolean ret = false;
        try {
            log.info("[RequestToWms.commitAutoTaskShuttle]:{}",robotTaskRq);

            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(robotTaskRq));
            if (jsonObject == null) return false;

            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleTaskPush, jsonObject,true);
            int code = Integer.parseInt(ajaxResult.get("code").toString());
            Object object = ajaxResult.get("msg");
            if (object != null) {
                String msg = object.toString();
                // Any message containing a capital Z is taken as the node name, so "Z0107" fills
                // retActionNodeName, while "ok" only fills msg.
                if (msg != null && msg.contains("Z")) {         // Assume its Z**** for node
                    robotTaskRq.setRetActionNodeName(msg);
                }
                robotTaskRq.setMsg(msg);
            }

            if (code == 200) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        catch (Exception ex){
            ret = false;
            log.error("[commitAutoTaskShuttle] Catch on exception : {}",ex.getMessage());

        }
        return ret;
    }



    /**
     * Sends a cancel for a task and copies the reply message onto infoRq; true only on reply code
     * 200.
     */
    public boolean commitCancelTaskShuttle(CancelRobotInfoRq infoRq) {
        boolean ret = false;
        try {
            log.info("[RequestToWms.commitCancelTaskShuttle]:{}",infoRq);

            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(infoRq));
            if (jsonObject == null) return false;
            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleTaskCancel, jsonObject,true);
            int code = Integer.parseInt(ajaxResult.get("code").toString());
            Object object = ajaxResult.get("msg");
            if (object != null) {
                String msg = object.toString();
                infoRq.setMsg(msg);
            }
            if (code == 200) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        catch (Exception ex){
            ret = false;
            log.error("[commitCancelTaskShuttle] Catch on exception : {}",ex.getMessage());

        }
        return ret;
    }

    /**
     * Reports a finished task, posting the finish request bean as JSON to the path held in
     * shuttleTaskCancel, with the same code and message handling as the cancel call.
     */
    public boolean commitFinishTaskShuttle(FinishRobotInfoRq infoRq) {
        boolean ret = false;
        try {
            log.info("[RequestToWms.commitFinishTaskShuttle]:{}",infoRq);

            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(infoRq));
            if (jsonObject == null) return false;
            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleTaskCancel, jsonObject,true);
            int code = Integer.parseInt(ajaxResult.get("code").toString());
            Object object = ajaxResult.get("msg");
            if (object != null) {
                String msg = object.toString();
                infoRq.setMsg(msg);
            }
            if (code == 200) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        catch (Exception ex){
            ret = false;
            log.error("[commitFinishTaskShuttle] Catch on exception : {}",ex.getMessage());

        }
        return ret;
    }

    /**
     * Asks the controller to retry a task; reply handling matches the other commit methods:
     * message copied to infoRq, true only on code 200.
     */
    public boolean commitRetryTaskShuttle(RetryRobotInfoRq infoRq) {
        boolean ret = false;
        try {
            log.info("[RequestToWms.commitRetryTaskShuttle]:{}",infoRq);

            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(infoRq));
            if (jsonObject == null) return false;
            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleTaskRetry, jsonObject,true);
            int code = Integer.parseInt(ajaxResult.get("code").toString());
            Object object = ajaxResult.get("msg");
            if (object != null) {
                String msg = object.toString();
                infoRq.setMsg(msg);
            }
            if (code == 200) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        catch (Exception ex){
            ret = false;
            log.error("[commitRetryTaskShuttle] Catch on exception : {}",ex.getMessage());

        }
        return ret;
    }

    /**
     * Asks the controller to restore a robot. Unlike the other commit methods, it refuses a null
     * request or one without a robot name.
     */
    public boolean commitResetRobotShuttle(ResetRobotInfoRq infoRq) {
        boolean ret = false;
        try {
            log.info("[RequestToWms.commitResetRobotShuttle]:{}",infoRq);

            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            // This check runs after the simulate check, so in simulate mode even a null request
            // returns true.
            if (infoRq == null || infoRq.getRobotName() == null) {
                return false;
            }

            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(infoRq));
            if (jsonObject == null) return false;
            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleRobotRestore, jsonObject,true);
            int code = Integer.parseInt(ajaxResult.get("code").toString());
            Object object = ajaxResult.get("msg");
            if (object != null) {
                String msg = object.toString();
                infoRq.setMsg(msg);
            }
            if (code == 200) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        catch (Exception ex){
            ret = false;
            log.error("[commitResetRobotShuttle] Catch on exception : {}",ex.getMessage());

        }
        return ret;
    }


    /**
     * Fetches the status of every robot, posting the caller's JSON unchanged. Any failure or
     * non-200 code gives a list instead of null: empty, or holding whatever entries were parsed
     * before an exception.
     */
    public List<RobotInfoRq> getRobotInfoByShuttle(JSONObject jsonObject) {
        List<RobotInfoRq> list = new ArrayList<>();
        try {
            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return list;
            }

            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleRobotStatus, jsonObject,false);
            int code = Integer.parseInt(ajaxResult.get("code").toString());
            if (code != 200) {
                return list;
            }
            Object data = ajaxResult.get("data");
            if (data == null) return list;
            // The data value is turned back into text and reparsed as an array, so each element
            // can be mapped onto RobotInfoRq field by field.
            JSONArray jsonArray = JSONArray.parseArray(data.toString());
            for (Object robotObj : jsonArray) {
                RobotInfoRq robotInfoRq = JSONObject.parseObject(robotObj.toString(), RobotInfoRq.class);
                list.add(robotInfoRq);
            }

            // Sorted by robot name as plain text, so "R10" comes before "R2".
            list.sort(Comparator.comparing(RobotInfoRq::getRobotName));
        }
        catch (Exception ex){
            log.error("[getRobotInfoByShuttle] Catch on exception : {}",ex.getMessage());

        }
        return list;
    }

    /**
     * Puts every task of the map into a single body of the form {"taskList":[task, task, ...]},
     * each task serialised as it would be on its own; returns null if building it throws.
     */
    private JSONObject getRouteJsonObject(RobotRouteInfoRq infoRq) {
        try {
            ConcurrentHashMap<String, RobotRouteInfoDetails> taskList = infoRq.getTaskList();

            JSONObject jsonObject = new JSONObject();

            List<JSONObject> list = new ArrayList<>();

            for (RobotRouteInfoDetails details : taskList.values()) {
                String jsonStr = JSON.toJSONString(details);
                JSONObject itemObj = JSONObject.parseObject(jsonStr);
                list.add(itemObj);
            }

            jsonObject.put("taskList",list);

            return jsonObject;
        }
        catch (Exception e) {
            log.error("[RequestToShuttle.getJsonObject] Catch On Exception{} ", e.getMessage() );
            return null;
        }
    }

    /**
     * Asks the controller for route lengths for all tasks in one request and writes each robot's
     * total onto its entry in infoRq's task map. Returns false on an empty map, a non-200 code or
     * no data.
     */
    public boolean getRouteByShuttle(RobotRouteInfoRq infoRq) {
        boolean ret = false;
        try {
            if (shuttleTestMode != null && shuttleTestMode.equals("true")) {
                return true;
            }
            // In simulate mode the result is true even for an empty map, because that check comes
            // first.
            if (infoRq.getTaskList() == null || infoRq.getTaskList().isEmpty()) {
                return false;
            }

            JSONObject jsonObject = getRouteJsonObject(infoRq);

            AjaxResult ajaxResult = okHttpUtil.post(shuttleUrl + shuttleRobotCalcRoutes, jsonObject,false);

            int code = Integer.parseInt(ajaxResult.get("code").toString());
            if (code != 200) {
                return false;
            }
            Object data = ajaxResult.get("data");
            if (data == null) {
                return false;
            }
            JSONObject object = JSONObject.parseObject(data.toString());
            JSONArray jsonArray = object.getJSONArray("taskList");

            // Sum the "dist" of every route per robot and store it on the matching task
            for (Object robotObj : jsonArray) {
                // Each array element is cast to JSONObject directly; an element of any other type
                // throws and the whole call returns false.
                JSONObject itemJson = (JSONObject)robotObj;
                String itemRobotNo = itemJson.getString("robotName");

                JSONArray routes = itemJson.getJSONArray("routes");
                // A robot with no "routes" array keeps a total of 0 and still has 0 stored on its
                // entry.
                long routeDist = 0;
                if (routes != null) {
                    for (Object r : routes) {
                        JSONObject routeObj = (JSONObject)r;
                        long dist = routeObj.getLong("dist");
                        routeDist += dist;
                    }
                }

                // The task map is keyed by robot name, so replies for names not in the map are
                // skipped. Routes with dist 120 and 80 store 200 on that robot's entry.
                RobotRouteInfoDetails infoDetails = infoRq.getTaskList().get(itemRobotNo);
                if (infoDetails != null) {
                    infoDetails.setRouteDist(routeDist);
                }
            }

            ret = true;
        }
        catch (Exception ex){
            ret = false;
            log.error("[getRouteByShuttle] Catch on exception : {}",ex.getMessage());

        }
        return ret;
    }

    /**
     * Batch form of getRouteByShuttle: one request per task, sent through batchService, and
     * distances are written back only when every request got an HTTP reply and every reply's code
     * is 200.
     */
    public boolean getRouteByBatchShuttle(RobotRouteInfoRq infoRq) {
        // 输入校验
        if (infoRq.getTaskList() == null || infoRq.getTaskList().isEmpty()) {
            log.warn("Empty task list in route request");
            return false;
        }

        try {
            // 1. 构建目标URL和负载
            String url = shuttleUrl + shuttleRobotCalcRoutes;
            // One body per task, so a map of three robots yields three requests.
            List<String> bodies = getRouteBatchJsonObject(infoRq);

            // 2. 配置批处理
            int maxRetries = 3;
            // The false argument is passed through to executeBatch unchanged.
            SimpleHttpBatchService.BatchResult result =
                    batchService.executeBatch(url, bodies, maxRetries,false);

            // 3. 结果处理
            return result.isAllHttpSuccess()
                    ? processSuccessResponses(result, infoRq)
                    : handleFailedRequests( result);
        } catch (Exception e) {
            log.error("[getRouteByBatchShuttle] Batch request processing failed", e);
            return false;
        }
    }

    // 处理成功的HTTP响应
    private boolean processSuccessResponses(SimpleHttpBatchService.BatchResult result,
                                            RobotRouteInfoRq infoRq) {

        // 3.1 第一阶段：验证所有JSON响应
        final boolean[] allValid = {true};

        result.getResults().forEach(item -> {
            // Items whose HTTP call failed are skipped here; this path is only reached when
            // isAllHttpSuccess is true.
            if (!item.isHttpSuccess()) return;

            try {
                // Parsing the raw reply text in this first pass lets a single bad reply veto the
                // whole batch before any route distance is written.
                JSONObject response = JSON.parseObject(item.getRawResponse());
                if (response == null || response.getIntValue("code") != 200) {
                    allValid[0] = false; // ❌ JSON业务错误
                }
            } catch (Exception e) {
                allValid[0] = false; // ❌ JSON解析失败
            }
        });

        if (!allValid[0]) {
            return false; // 立即失败，不修改原始数据
        }

        // 3.2 第二阶段：处理数据更新
        result.getResults().forEach(item -> {
            if (!item.isHttpSuccess()) return;

            try {
                // The raw reply is parsed again here; the first pass kept no parsed objects.
                JSONObject data = JSON.parseObject(item.getRawResponse())
                        .getJSONObject("data");

                if (data == null) return;

                JSONArray taskList = data.getJSONArray("taskList");
                if (taskList == null) return;

                // Results are matched to tasks by robot name, not by the order of the bodies, so
                // the iteration order of the task map does not matter.
                taskList.forEach(taskObj -> {
                    if (!(taskObj instanceof JSONObject)) return;

                    JSONObject task = (JSONObject) taskObj;
                    String robotNo = task.getString("robotName");
                    RobotRouteInfoDetails details = infoRq.getTaskList().get(robotNo);

                    if (details == null) return;

                    // 3.3 计算总路线长度
                    long totalDist = 0L;
                    // A route with no dist, a non-object entry, or a value that fails to convert
                    // makes validRoute false, so that robot's earlier routeDist is kept instead of
                    // being set to a partial sum.
                    boolean validRoute = true;
                    JSONArray routes = task.getJSONArray("routes");

                    // An empty routes array passes this check and stores a total of 0, while a
                    // missing array stores nothing.
                    if (routes != null) {
                        for (Object routeObj : routes) {
                            if (!(routeObj instanceof JSONObject)) {
                                validRoute = false; // ❌ 路由对象无效
                                break;
                            }

                            JSONObject route = (JSONObject) routeObj;
                            if (!route.containsKey("dist")) {
                                validRoute = false; // ❌ 缺少距离字段
                                break;
                            }

                            try {
                                // Distances 40, 35 and 25 give a total of 100.
                                totalDist += route.getLongValue("dist");
                            } catch (Exception e) {
                                validRoute = false; // ❌ 数值转换失败
                                break;
                            }
                        }
                    } else {
                        validRoute = false; // ❌ 无路由数据
                    }

                    if (validRoute) {
                        details.setRouteDist(totalDist); // ✅ 仅更新有效数据
                    }
                });
            } catch (Exception e) {
                // An exception while handling one reply is logged and the loop moves on to the
                // next reply; the method still returns true.
                log.error("[processSuccessResponses] Data processing failed for item {}",
                        item.getIndex(), e);
            }
        });

        return true; // 全部验证通过并处理完成
    }

    // 处理失败请求
    private boolean handleFailedRequests( SimpleHttpBatchService.BatchResult result) {
        result.getResults().forEach(item -> {
            if (!item.isHttpSuccess()) {
                log.error("[handleFailedRequests] Request[{}] failed after {} retries. Error: {}",
                        item.getIndex(),
                        item.getRetries(),
                        item.getError());
            }
        });

        result.getSystemErrors().forEach(err ->
                log.error("[handleFailedRequests] System error: {}", err));

        return false; // 标记整体失败
    }


    /**
     * Builds one request body per task, each shaped {"taskList":[task]}, so every request has the
     * same layout as the combined body but carries a single task. The list order follows the task
     * map's value iteration.
     */
    private List<String> getRouteBatchJsonObject(RobotRouteInfoRq infoRq) {
        List<String> list = new ArrayList<>();
        ConcurrentHashMap<String, RobotRouteInfoDetails> taskList = infoRq.getTaskList();

        for (RobotRouteInfoDetails details : taskList.values()) {
            String jsonStr = JSON.toJSONString(details);
            JSONObject itemObj = JSONObject.parseObject(jsonStr);

            List<JSONObject> itemList = new ArrayList<>();
            itemList.add(itemObj);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("taskList",itemList);
            list.add(jsonObject.toString());
        }

        return list;
    }

    /**
     * Passes a node-status message on to the controller and returns its reply object as given. If
     * forwardPost throws, a reply with code 500 and the exception message is built instead.
     */
    public JSONObject forwardNodeStatus(JSONObject taskStatusObj) {
        try {
            return okHttpUtil.forwardPost(shuttleUrl + shuttleNodeStatus, taskStatusObj, false);
        }
        catch (Exception ex){
            log.error("[forwardNodeStatus] Catch on exception : {}",ex.getMessage());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",500);
            jsonObject.put("msg",ex.getMessage());
            return jsonObject;
        }
    }

    /**
     * Forwards a block or lock request for a node to the controller and returns its reply. On an
     * exception it returns a reply with code 500 and the exception message.
     */
    public JSONObject forwardBlockOrLockNode(JSONObject taskStatusObj) {
        try {
            return okHttpUtil.forwardPost(shuttleUrl + shuttleNodeBlock, taskStatusObj, false);
        }
        catch (Exception ex){
            log.error("[forwardBlockOrLockNode] Catch on exception : {}",ex.getMessage());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",500);
            jsonObject.put("msg",ex.getMessage());
            return jsonObject;
        }
    }

    /**
     * Forwards lifter status to the controller's lifter path. If forwarding throws, the caller
     * gets a reply with code 500 and the exception text.
     */
    public JSONObject forwardLifterStatus(JSONObject taskStatusObj) {
        try {
            return okHttpUtil.forwardPost(shuttleUrl + shuttleLifterStatus, taskStatusObj, false);
        }
        catch (Exception ex){
            log.error("[forwardLifterStatus] Catch on exception : {}",ex.getMessage());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",500);
            jsonObject.put("msg",ex.getMessage());
            return jsonObject;
        }
    }

    /**
     * Forwards a taken-action message to the controller and returns its reply. If forwarding
     * throws, it returns a reply with code 500 and the exception message.
     */
    public JSONObject forwardTakenAction(JSONObject taskStatusObj) {
        try {
            return okHttpUtil.forwardPost(shuttleUrl + shuttleTakenAction, taskStatusObj, false);
        }
        catch (Exception ex){
            log.error("[forwardTakenAction] Catch on exception : {}",ex.getMessage());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",500);
            jsonObject.put("msg",ex.getMessage());
            return jsonObject;
        }
    }

    /**
     * Forwards a robot-relocation request to the controller and returns its reply. If forwarding
     * throws, it returns a reply with code 500 and the exception message.
     */
    public JSONObject forwardRelocateRobot(JSONObject taskStatusObj) {
        try {
            return okHttpUtil.forwardPost(shuttleUrl + shuttleRelocateRobot, taskStatusObj, false);
        }
        catch (Exception ex){
            log.error("[forwardRelocateRobot] Catch on exception : {}",ex.getMessage());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",500);
            jsonObject.put("msg",ex.getMessage());
            return jsonObject;
        }
    }
}
