/*
 * Answers every HTTP call the service makes to its peers from one MockWebServer dispatcher, driven
 * by state that tests set directly on its public fields. Status polls return the robot records
 * loaded from stubs/robots.json, route queries return one length per task, and mode queries return
 * runMode. Every other path is recorded in calls and echoed back. The failing map overrides any
 * path with a code 500 or a dropped connection. reset rebuilds the robots and clears every test
 * setting, so it runs before a test touches the maps.
 */
package com.brameto.moiiom;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.DateUtils;
import com.brameto.moiiom.wcs.util.BusinessTaskUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The WMS and the RCS as the tests play them: the robots of stubs/robots.json report the state the
 * test gives them (a "lag" in ms makes a robot's report that old), route lengths are the coordinates' distance unless a test sets one per robot or per route (its robotName key),
 * every other call is recorded and answered code 200, or 500 / a dropped connection where a test asks.
 */
public class FakePeers extends Dispatcher {
    /**
     * Robot records by robotName; each one is the object sent in status answers, so a test's put
     * on a record shows up in the next poll.
     */
    public final Map<String, JSONObject> robots = new ConcurrentHashMap<>();
    /**
     * Route lengths keyed by robot name; a task's robotName entry wins over its sourceRobotName
     * entry.
     */
    public final Map<String, Long> dist = new ConcurrentHashMap<>();
    /**
     * Path to failure text: "down" drops the connection, and any other text comes back as msg with
     * code 500.
     */
    public final Map<String, String> failing = new ConcurrentHashMap<>();
    /**
     * Calls that reached the default branch, in arrival order, each as {path, body}; copy-on-write
     * because the server thread appends while test code reads.
     */
    public final List<JSONObject> calls = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread reads it while test code writes it.
     */
    public volatile String runMode = "normal";

    /**
     * Clears every test setting and reloads the robots from the file, so each robot starts idle,
     * with no task and with empty route and node lists.
     */
    public void reset() throws Exception {
        robots.clear();
        dist.clear();
        failing.clear();
        calls.clear();
        runMode = "normal";
        // Every robot is reported as idle since one minute ago, formatted by DateUtils.dateTime.
        String idle = DateUtils.dateTime(new Date(System.currentTimeMillis() - 60000));
        // The file is reread on each reset, so no robot object carries edits from an earlier test.
        for (Object item : JSON.parseArray(new String(Files.readAllBytes(Paths.get("stubs/robots.json")), StandardCharsets.UTF_8))) {
            JSONObject robot = (JSONObject) item;
            robot.put("taskNo", "none");
            robot.put("rgvDevStatus", 3);
            robot.put("currStatus", "ROBOT_STAND_BY");
            robot.put("idleTime", idle);
            for (String list : new String[]{"currRoutes", "retainNodes", "passedNodes", "avoidNodes"}) {
                robot.put(list, new JSONArray());
            }
            // A later entry with the same robotName replaces an earlier one.
            robots.put(robot.getString("robotName"), robot);
        }
    }

    /** the bodies received on a path, oldest first */
    public List<JSONObject> calls(String path) {
        // Returns only calls from the default branch, so status, route and mode queries that
        // succeed never appear here.
        return calls.stream().filter(c -> path.equals(c.getString("path")))
                .map(c -> c.getJSONObject("body")).collect(Collectors.toList());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        // The body is parsed before the failure check, so a failing call still records the body
        // the service sent.
        JSONObject body = JSON.parseObject(request.getBody().readUtf8());
        String failure = failing.get(path);
        // Checked first, so a path marked down never reaches the status, route or recording
        // branches.
        if ("down".equals(failure)) {
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
        }
        JSONObject answer = new JSONObject();
        // Any failure other than down answers 500 with its text as msg, then falls to the default
        // branch, so the call is still recorded and echoed.
        answer.put("code", failure == null ? 200 : 500);
        answer.put("msg", failure == null ? "ok" : failure);
        if (failure == null && path.equals("/rcs/robot/status")) {
            // Stamps each report with the current time minus the robot's lag (getLongValue gives 0
            // without a lag key), so a lag of 5000 makes the report five seconds old.
            robots.values().forEach(r -> r.put("stateTime", System.currentTimeMillis() - r.getLongValue("lag")));
            answer.put("data", robots.values());
        } else if (failure == null && path.equals("/rcs/robot/calcRoutes")) {
            JSONArray taskList = new JSONArray();
            for (Object item : body.getJSONArray("taskList")) {
                JSONObject task = (JSONObject) item;
                int[] start = BusinessTaskUtils.getCoXYZFromNodeNo(task.getString("startNode"));
                int[] dest = BusinessTaskUtils.getCoXYZFromNodeNo(task.getString("destNode"));
                // Lookup order is dist under robotName, then under sourceRobotName, then x
                // difference plus y difference plus ten times z difference; for coordinates
                // (7,7,1) and (5,5,2) that is 2 + 2 + 10 = 14.
                long length = dist.getOrDefault(task.getString("robotName"), dist.getOrDefault(task.getString("sourceRobotName"),
                        (long) (Math.abs(start[0] - dest[0]) + Math.abs(start[1] - dest[1]) + 10 * Math.abs(start[2] - dest[2]))));
                // One route per task, carrying only its length.
                taskList.add(JSONObject.of("robotName", task.getString("robotName"), "routes", JSONArray.of(JSONObject.of("dist", length))));
            }
            answer.put("data", JSONObject.of("taskList", taskList));
        } else if (failure == null && path.equals("/rcs/mode/status")) {
            // The run mode travels in msg, not in data.
            answer.put("msg", runMode);
        } else {
            // Echoing the body as data lets the forwarding endpoints pass it back to their
            // callers.
            calls.add(JSONObject.of("path", path, "body", body));
            answer.put("data", body);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toJSONString());
    }
}
