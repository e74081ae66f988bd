/*
 * Posts the RCS callbacks under /shuttle and checks how each task status moves an in-memory task
 * or auto task. Lock and path requests must reach the WMS paths, and the forwarding endpoints must
 * return the peer's echoed body, or code 500 once FakePeers drops the path. Tasks come from
 * takenTask and autoMove, and handleWcsTask is run where a dispatched task is needed.
 */
package com.brameto.moiiom.wcs.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.SimbaTestBase;
import com.brameto.moiiom.wcs.business.enums.TaskState;
import com.brameto.moiiom.wcs.handler.manager.bean.TaskInfo;

import org.junit.jupiter.api.Test;

/**
 * Jobs 12 and 13, the RCS's calls to /shuttle, and job 14, forwarding.
 */
class ShuttleAndForwardControllerTest extends SimbaTestBase {

    private JSONObject callback(String path, String taskNo, String taskStatus) throws Exception {
        // Posts only taskNo and taskStatus, the two fields these tests vary.
        return post(path, JSONObject.of("taskNo", taskNo, "taskStatus", taskStatus).toJSONString());
    }

    @Test
    void taskCallbacksMoveTheTaskThroughItsStates() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        TaskInfo task = taskManager.getTaskInfo(taskNo);

        callback("/shuttle/xh/wcs/loc/taskCallback", taskNo, "TASK_STATUS_RUNNING");
        // Running on the taskCallback path gives FINISHED_PARTIAL, not a running state.
        assertThat(task.getTaskState()).isEqualTo(TaskState.FINISHED_PARTIAL);
        callback("/shuttle/uploadRobotInfo", taskNo, "TASK_STATUS_ERROR");
        assertThat(task.getTaskState()).isEqualTo(TaskState.ERROR);
        callback("/shuttle/uploadRobotInfo", taskNo, "TASK_STATUS_INIT");
        // After an error, INIT puts the task back to INITIALIZED.
        assertThat(task.getTaskState()).isEqualTo(TaskState.INITIALIZED);
        callback("/shuttle/uploadRobotInfo", taskNo, "TASK_STATUS_FINISH");
        assertThat(task.getTaskState()).isEqualTo(TaskState.FINISHED);
        callback("/shuttle/uploadRobotInfo", taskNo, "TASK_STATUS_RUNNING");
        // Once finished, a later running report leaves the task FINISHED.
        assertThat(task.getTaskState()).isEqualTo(TaskState.FINISHED);
    }

    @Test
    void aFinishedGetOrderDoesNotFinishTheTaskWhileItsPutWaits() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        taskManager.handleWcsTask();

        // FINISH reports the end of the get order, while the put order still waits.
        callback("/shuttle/uploadRobotInfo", taskNo, "TASK_STATUS_FINISH");

        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.DISPATCHED);
    }

    @Test
    void unknownStatusesTasksAndAutoTasks() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        String autoTaskNo = autoMove("R1", "X3Y3Z1");

        // An unknown status name is refused and does not change the task.
        assertThat(callback("/shuttle/uploadRobotInfo", taskNo, "TASK_STATUS_SLEEPING").getString("msg")).isEqualTo("taskStatus is error!");
        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.INITIALIZED);
        // An unknown task number and an empty status are both refused.
        assertThat(callback("/shuttle/uploadRobotInfo", "none-such", "TASK_STATUS_FINISH").getIntValue("code")).isEqualTo(500);
        assertThat(callback("/shuttle/uploadRobotInfo", taskNo, "").getIntValue("code")).isEqualTo(500);
        // CANCEL reaches the auto task by its number and marks it CANCELLED.
        assertThat(callback("/shuttle/uploadRobotInfo", autoTaskNo, "TASK_STATUS_CANCEL").getIntValue("code")).isEqualTo(200);
        assertThat(autoTaskManager.getRobotAutoTaskInfo("R1").getTaskStatus()).isEqualTo("CANCELLED");
        assertThat(callback("/shuttle/uploadRobotInfo", taskNo, "TASK_STATUS_CANCEL").getIntValue("code")).isEqualTo(200);
        assertThat(taskManager.getTaskInfo(taskNo).getTaskState()).isEqualTo(TaskState.CANCELLED);
    }

    @Test
    void lockAndPathRequestsOfTheRcsGoToTheWms() throws Exception {
        JSONObject tryLock = post("/shuttle/xh/wcs/loc/tryLock", "{\"nodes\":[\"X1Y1Z1\"]}");
        JSONObject path = post("/shuttle/xh/wcs/loc/pathValidation", "{\"route\":[\"X1Y1Z1\",\"X1Y2Z1\"]}");

        assertThat(tryLock.getJSONObject("data").getJSONArray("nodes")).containsExactly("X1Y1Z1");
        assertThat(path.getIntValue("code")).isEqualTo(200);
        // Each request reaches its WMS path exactly once, in order.
        assertThat(PEERS.calls).extracting(c -> c.getString("path")).containsExactly("/wms/node/check", "/wms/route/check");
        PEERS.failing.put("/wms/node/check", "locked");
        // A refused node check returns the WMS's message as msg.
        assertThat(post("/shuttle/xh/wcs/loc/tryLock", "{}").getString("msg")).isEqualTo("locked");
    }

    @Test
    void forwardsGiveThePeersAnswerOrCode500() throws Exception {
        // Each pair is the service path and the peer path it forwards to.
        String[][] forwards = {
                {"/business/xh/wcs/locStatus/all", "/wms/loc/status"},
                {"/business/shuttle/route/nodeStatus", "/rcs/route/nodeStatus"},
                {"/business/shuttle/route/blockOrLockNode", "/rcs/route/blockOrLockNode"},
                {"/business/shuttle/robot/lifterStatus", "/rcs/robot/lifterStatus"},
                {"/business/shuttle/robot/takenAction", "/rcs/robot/takenAction"},
                {"/business/shuttle/robot/relocateRobot", "/rcs/robot/relocateRobot"}};
        for (String[] forward : forwards) {
            JSONObject answer = post(forward[0], "{\"node\":\"X1Y1Z1\"}");
            // FakePeers echoes the body as data, and the forward returns it unchanged.
            assertThat(answer.getJSONObject("data").getString("node")).isEqualTo("X1Y1Z1");
            assertThat(PEERS.calls(forward[1])).hasSize(1);
            // Dropping the peer's connection makes the same forward answer 500.
            PEERS.failing.put(forward[1], "down");
            assertThat(post(forward[0], "{}").getIntValue("code")).isEqualTo(500);
        }
    }
}
