/*
 * Drives the /business endpoints through MockMvc and checks what each one should leave behind: the
 * answer code, the database row, the in-memory task, the Redis status key, robot locks and the
 * calls recorded by FakePeers. Most tasks come from takenTask. handleWcsTask is called directly
 * where a robot must be assigned, because scheduling is stopped. RCS refusals are set on
 * PEERS.failing before the call they should affect.
 */
package com.brameto.moiiom.wcs.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.SimbaTestBase;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.RobotLockManager;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;
import com.brameto.moiiom.wcs.util.RedisServices;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1 to 8: what the WMS and SCADA ask of /business/.
 */
class BusinessControllerTest extends SimbaTestBase {

    @Test
    void takenTaskSavesTheTaskKeepsItAndSetsItsStatusKeyOnce() throws Exception {
        // A nanoTime-based number, so the first post is new and the repeat of the same body is a
        // duplicate.
        String body = JSONObject.of("taskNo", "W-" + System.nanoTime(), "startNode", "X7Y7Z1", "destNode", "X5Y5Z1",
                "taskType", 1, "priority", 3, "palletCode", "P-9").toJSONString();
        JSONObject answer = post("/business/takenTask", body);
        String taskNo = JSONObject.parseObject(body).getString("taskNo");

        assertThat(answer.getIntValue("code")).isEqualTo(200);
        assertThat(jdbc.queryForObject("SELECT task_status FROM wms_record_task_business WHERE task_no = ?", String.class, taskNo))
                .isEqualTo("INITIALIZED");
        assertThat(taskManager.getTaskInfo(taskNo).getStartFloor()).isEqualTo(1);
        assertThat(SpringUtils.getBean(RedisServices.class).getKey("WCS_TASK_KEY_MANAGER:" + taskNo)).contains("INITIALIZED");
        // Repeating the task number is refused instead of replacing the saved task.
        assertThat(post("/business/takenTask", body).getString("msg")).isEqualTo("task exist");
    }

    @Test
    void scadaTakenTaskPrefixesManual() throws Exception {
        JSONObject answer = post("/business/scadaTakenTask", "{\"taskNo\":\"S-" + System.nanoTime()
                + "\",\"startNode\":\"X1Y1Z1\",\"destNode\":\"X2Y2Z1\",\"taskType\":1,\"priority\":1}");

        // The SCADA number comes back with the manual- prefix, and the manager keys the task by
        // that prefixed number.
        assertThat(answer.getString("taskNo")).startsWith("manual-S-");
        assertThat(taskManager.getTaskInfo(answer.getString("taskNo"))).isNotNull();
    }

    @Test
    void scadaResendTakenTaskTakesOnlyWmsTaskTypes() throws Exception {
        String taskNo = newTaskNo();
        // The body stops at taskType, so each post appends its own type and closing brace.
        String task = "{\"taskNo\":\"" + taskNo + "\",\"startNode\":\"X1Y1Z1\",\"destNode\":\"X2Y2Z1\",\"priority\":1,\"taskType\":";

        assertThat(post("/business/scadaResendTakenTask", task + "6}").getIntValue("code")).isEqualTo(500);
        // Type 6 is refused and type 5 is accepted under the same number, which shows the refusal
        // saved nothing that would make this post a duplicate.
        assertThat(post("/business/scadaResendTakenTask", task + "5}").getIntValue("code")).isEqualTo(200);
        assertThat(taskManager.getTaskInfo(taskNo).getTaskType()).isEqualTo(5);
    }

    @Test
    void cancelTaskTellsTheRcsAndCancels() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);

        // An empty number is refused.
        assertThat(post("/business/cancelTask", "{\"taskNo\":\"\"}").getIntValue("code")).isEqualTo(500);
        assertThat(post("/business/cancelTask", "{\"taskNo\":\"" + taskNo + "\"}").getIntValue("code")).isEqualTo(200);
        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.CANCELLED);
        // Cancelling a waiting task still sends exactly one cancel to the RCS.
        assertThat(PEERS.calls("/rcs/task/cancel")).hasSize(1);
        assertThat(post("/business/cancelTask", "{\"taskNo\":\"" + taskNo + "\"}").getIntValue("code")).isEqualTo(200);
        assertThat(PEERS.calls("/rcs/task/cancel")).hasSize(1); // cancelled already: no cancel by robot name again
        // An unknown number is refused with code 500.
        assertThat(post("/business/cancelTask", "{\"taskNo\":\"none-such\"}").getIntValue("code")).isEqualTo(500);
    }

    @Test
    void cancelTaskFailsWhenTheRcsRefuses() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        // Any text other than "down" makes FakePeers answer 500 with that text as msg.
        PEERS.failing.put("/rcs/task/cancel", "robot busy");

        JSONObject answer = post("/business/cancelTask", "{\"taskNo\":\"" + taskNo + "\"}");

        assertThat(answer.getIntValue("code")).isEqualTo(500);
        assertThat(answer.getString("msg")).contains("robot busy");
        // The refused cancel leaves the task INITIALIZED.
        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.INITIALIZED);
    }

    @Test
    void finishTaskFinishesAnAutoTaskToo() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        String autoTaskNo = autoMove("R1", "X3Y3Z1");

        assertThat(post("/business/finishTask", "{\"taskNo\":\"" + taskNo + "\"}").getIntValue("code")).isEqualTo(200);
        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.FINISHED);
        assertThat(post("/business/finishTask", "{\"taskNo\":\"" + autoTaskNo + "\"}").getIntValue("code")).isEqualTo(200);
        assertThat(autoTaskManager.getRobotAutoTaskInfo("R1").getTaskStatus()).isEqualTo("FINISHED");
        // Both finishes send an RCS cancel carrying the task number, in the order the finishes
        // were posted.
        assertThat(PEERS.calls("/rcs/task/cancel")).extracting(c -> c.getString("taskNo")).containsExactly(taskNo, autoTaskNo);
        // A body with no task number is refused.
        assertThat(post("/business/finishTask", "{}").getIntValue("code")).isEqualTo(500);
    }

    @Test
    void toppingTaskPutsTheTaskFirst() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);

        assertThat(post("/business/toppingTask", "{\"taskNo\":\"" + taskNo + "\"}").getIntValue("code")).isEqualTo(200);
        assertThat(taskManager.getTaskInfo(taskNo).getPriority()).isEqualTo(99999999);
    }

    @Test
    void wmsCancelTaskAnswersCancelledRunningAndUnknown() throws Exception {
        String waiting = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        String running = takenTask("X6Y6Z1", "X5Y5Z1", 1);
        TaskInfo runningTask = taskManager.getTaskInfo(running);
        // Marked dispatched to R2 by hand instead of through handleWcsTask, so only this task
        // counts as running.
        runningTask.setRobotName("R2");
        runningTask.setTaskState(TaskState.DISPATCHED);

        JSONObject answer = post("/business/wmsCancelTask", JSONObject.of("taskIds", new String[]{waiting, running, "none-such"}).toJSONString());

        assertThat(answer.getJSONArray("cancelList")).containsExactly(waiting);
        assertThat(answer.getJSONArray("runningList")).containsExactly(running);
        assertThat(answer.getJSONArray("unknownList")).containsExactly("none-such");
        // Only the running task's robot gets an RCS cancel; the waiting task is cancelled without
        // one.
        assertThat(PEERS.calls("/rcs/task/cancel")).extracting(c -> c.getString("robotName")).containsExactly("R2");
        assertThat(runningTask.getTaskState()).isEqualTo(TaskState.CANCELLED);
    }

    @Test
    void changeTaskStatusAcknowledges() throws Exception {
        assertThat(post("/business/changeTaskStatus", "{\"taskNo\":\"x\"}").getIntValue("code")).isEqualTo(200);
    }

    @Test
    void robotTaskUnlockCancelsTheOrderTheTaskAndTheLock() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        // Dispatches the waiting task; which robot it gets depends on the route lengths FakePeers
        // computes.
        taskManager.handleWcsTask();
        String robotNo = taskManager.getTaskInfo(taskNo).getRobotName();
        RobotLockManager locks = SpringUtils.getBean(RobotLockManager.class);
        assertThat(locks.checkRobotOnTaskLock(robotNo)).isTrue();

        assertThat(post("/business/robotTaskUnlock", "{\"robotNo\":\"" + robotNo + "\"}").getIntValue("code")).isEqualTo(200);

        assertThat(PEERS.calls("/rcs/task/cancel")).extracting(c -> c.getString("robotName")).containsExactly(robotNo);
        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.CANCELLED);
        assertThat(locks.checkRobotOnTaskLock(robotNo)).isFalse();
        // An empty robot number is refused.
        assertThat(post("/business/robotTaskUnlock", "{\"robotNo\":\"\"}").getIntValue("code")).isEqualTo(500);
    }
}
