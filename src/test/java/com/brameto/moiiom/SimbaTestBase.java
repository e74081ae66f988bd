/*
 * Starts one MockWebServer and seeds the database in a static block, then points the application's
 * WMS and RCS URLs at that server before Spring builds its context. Before each test, resetSite
 * cancels scheduled work, clears Redis and the managers' in-memory tasks and locks, resets the
 * peers, reloads the config and site rows, and renews robots, homing, allot mode and stations in
 * that order. Subclasses call endpoints through post, takenTask and autoMove, and run scheduled
 * methods by hand through runScheduled. PEERS is static and shared by every subclass, which set
 * failures and robot state on it directly.
 */
package com.brameto.moiiom;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.utils.DateUtils;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.AutomaticTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotAllotModManager;
import com.brameto.moiiom.wcs.handler.manager.RobotAutoTaskManager;
import com.brameto.moiiom.wcs.handler.manager.RobotHomingPositionManager;
import com.brameto.moiiom.wcs.handler.manager.RobotManager;
import com.brameto.moiiom.wcs.handler.manager.SendRobotTaskManager;
import com.brameto.moiiom.wcs.handler.manager.StationManager;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotAutoTaskInfo;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.UUID;

import javax.annotation.Resource;
import javax.sql.DataSource;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.BeanUtils;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.Task;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The whole service on MariaDB (database simba_test) and Redis (database 1), with FakePeers as WMS and RCS.
 * The @Scheduled jobs are stopped so that each test runs the scheduled methods itself, in its own order.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class SimbaTestBase {
    /**
     * createDatabaseIfNotExist lets the static block run on an empty server; the same URL becomes
     * the application's datasource, so both see the same rows.
     */
    protected static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/simba_test?createDatabaseIfNotExist=true";
    /**
     * Static, so one peer state serves every test class in the JVM; resetSite resets it before
     * each test.
     */
    protected static final FakePeers PEERS = new FakePeers();
    private static final MockWebServer SERVER = new MockWebServer();

    static {
        try {
            // Robots are loaded before the server can answer any status poll.
            PEERS.reset();
            SERVER.setDispatcher(PEERS);
            // Started here because peerUrl needs its port before the property source is read.
            SERVER.start();
            // the demo site is in place before the managers read it at start
            try (Connection connection = DriverManager.getConnection(DB_URL, "root", "")) {
                // Schema first, so the site script finds its tables.
                ScriptUtils.executeSqlScript(connection, new ClassPathResource("schema.sql"));
                ScriptUtils.executeSqlScript(connection, new FileSystemResource("stubs/demo-site.sql"));
            }
        } catch (Exception e) {
            // A failure here aborts class loading, so every test of the class fails.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // Both peer URLs point at one server; FakePeers tells WMS and RCS calls apart only by
        // path.
        registry.add("auto.wms_url", SimbaTestBase::peerUrl);
        registry.add("shuttle.shuttle_url", SimbaTestBase::peerUrl);
        registry.add("spring.datasource.url", () -> DB_URL);
        // Redis database 1, the database that resetSite flushes before each test.
        registry.add("spring.redis.database", () -> 1);
    }

    /**
     * Used as a supplier, so the port is read when the property is resolved.
     */
    protected static String peerUrl() {
        return "http://127.0.0.1:" + SERVER.getPort();
    }

    @Resource
    protected MockMvc mockMvc;
    @Resource
    protected DataSource dataSource;
    @Resource
    protected JdbcTemplate jdbc;
    @Resource
    protected RedisTemplate<String, Object> redisTemplate;
    @Resource
    protected ScheduledAnnotationBeanPostProcessor scheduler;
    @Resource
    protected BasicConfigManger config;
    @Resource
    protected AutomaticTaskManager taskManager;
    @Resource
    protected RobotManager robotManager;
    @Resource
    protected RobotAutoTaskManager autoTaskManager;

    @BeforeEach
    void resetSite() throws Exception {
        // Cancelling stops future runs but does not touch the runnables, which runScheduled still
        // finds and calls directly.
        scheduler.getScheduledTasks().forEach(ScheduledTask::cancel);
        redisTemplate.execute((RedisCallback<Void>) connection -> {
            connection.serverCommands().flushDb();
            return null;
        });
        // Each task still held in memory is set cancelled and dated 200 s back, so that
        // checkFinishTask, called next, handles it as an old cancelled task.
        for (TaskInfo task : taskManager.getAllTaskInfoMap().values()) {
            task.setTaskState(TaskState.CANCELLED);
            task.setUpdateTime(System.currentTimeMillis() - 200000);
        }
        taskManager.checkFinishTask();
        // Releases each robot's auto-task lock.
        for (RobotAutoTaskInfo autoTask : autoTaskManager.getAllAutoTask()) {
            autoTaskManager.removeRobotAutoTaskLock(autoTask.getRobotName());
        }
        // Robots reload here, before their cached tasks are dropped by name and before renewRobots
        // reads them.
        PEERS.reset();
        for (String robotNo : PEERS.robots.keySet()) {
            SpringUtils.getBean(SendRobotTaskManager.class).removeCacheTaskInfo(robotNo);
        }
        try (Connection connection = dataSource.getConnection()) {
            // Config rows are removed first so data.sql can insert them again without clashing.
            jdbc.update("DELETE FROM wms_config_basic");
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("data.sql"));
            ScriptUtils.executeSqlScript(connection, new FileSystemResource("stubs/demo-site.sql"));
        }
        // Copies a fresh BasicConfigManger's values onto the bean, undoing setters an earlier test
        // called, such as setRun_mode or setCharging_station_number.
        BeanUtils.copyProperties(new BasicConfigManger(), config);
        // Robot state from the reset peers arrives before homing positions, allot mode and
        // stations are renewed from it.
        renewRobots();
        SpringUtils.getBean(RobotHomingPositionManager.class).syncHomingPosition();
        SpringUtils.getBean(RobotAllotModManager.class).renewConfig();
        SpringUtils.getBean(StationManager.class).renewConfig();
    }

    /** what the RCS says now reaches the robots' state, as every 200 ms */
    protected void renewRobots() {
        // Called directly because its own schedule is cancelled.
        robotManager.renewRobotInfo();
    }

    /** the @Scheduled method of that class, as registered */
    protected Task scheduled(Class<?> type, String method) {
        // Matches by method name and target type and takes the first match; an overloaded name on
        // the same type resolves to the first registered, and no match fails the test with an
        // AssertionError.
        return scheduler.getScheduledTasks().stream().map(ScheduledTask::getTask)
                .filter(task -> task.getRunnable() instanceof ScheduledMethodRunnable)
                .filter(task -> ((ScheduledMethodRunnable) task.getRunnable()).getMethod().getName().equals(method)
                        && type.isInstance(((ScheduledMethodRunnable) task.getRunnable()).getTarget()))
                .findFirst().orElseThrow(() -> new AssertionError(type.getSimpleName() + "." + method + " is not scheduled"));
    }

    protected void runScheduled(Class<?> type, String method) {
        // Runs synchronously on the test thread.
        scheduled(type, method).getRunnable().run();
    }

    protected JSONObject post(String path, String body) throws Exception {
        // Decoded as UTF-8 so non-ASCII messages in answers compare correctly.
        String answer = mockMvc.perform(MockMvcRequestBuilders.post(path).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.parseObject(answer);
    }

    protected static String newTaskNo() {
        // Random, so a new number never meets one left in the database by an earlier run.
        return "T-" + UUID.randomUUID();
    }

    /** a WMS task from start to dest, taken through /business/takenTask */
    protected String takenTask(String start, String dest, int taskType) throws Exception {
        String taskNo = newTaskNo();
        JSONObject answer = post("/business/takenTask", JSONObject.of("taskNo", taskNo, "startNode", start,
                "destNode", dest, "taskType", taskType, "priority", 1, "palletCode", "P-1").toJSONString());
        // Throws on refusal, so a test fails at setup instead of at a later assertion.
        if (answer.getIntValue("code") != 200) {
            throw new IllegalStateException(answer.toJSONString());
        }
        return taskNo;
    }

    /** an AUTO- move of the robot, ordered through /business/robotMove; its task number */
    protected String autoMove(String robotNo, String destNode) throws Exception {
        // The answer is ignored; the task number comes from the auto-task manager.
        post("/business/robotMove", JSONObject.of("robotNo", robotNo, "destNode", destNode).toJSONString());
        return autoTaskManager.getRobotAutoTaskInfo(robotNo).getTaskNo();
    }

    protected static String idleSince(long millisAgo) {
        // Same format as the idle times FakePeers.reset writes.
        return DateUtils.dateTime(new Date(System.currentTimeMillis() - millisAgo));
    }
}
