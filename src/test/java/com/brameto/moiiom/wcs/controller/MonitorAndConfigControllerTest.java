/*
 * Checks that the monitoring endpoints read live robot and task state, taking robot data from
 * FakePeers after renewRobots. changeConfig must update both the config bean and its database row
 * for an editable key, and must refuse an unknown key, an empty value or a value outside the key's
 * allowed set.
 */
package com.brameto.moiiom.wcs.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.SimbaTestBase;

import org.junit.jupiter.api.Test;

/**
 * Job 9, monitoring, and job 10, settings.
 */
class MonitorAndConfigControllerTest extends SimbaTestBase {

    @Test
    void monitorsShowRobotsTasksAndSystemFromTheLiveState() throws Exception {
        String taskNo = takenTask("X7Y7Z1", "X5Y5Z1", 1);
        autoMove("R1", "X3Y3Z1");
        // The battery changed at the peer reaches the service only after renewRobots.
        PEERS.robots.get("R3").put("batteryLevel", 15);
        renewRobots();

        JSONArray robots = post("/business/getAllRobotInfo", "").getJSONArray("result");
        JSONObject r3 = robots.stream().map(JSONObject.class::cast).filter(r -> r.getString("robotNo").equals("R3")).findFirst().get();
        // Three robots, the set loaded from stubs/robots.json.
        assertThat(robots).hasSize(3);
        assertThat(r3.getIntValue("batteryLevel")).isEqualTo(15);
        assertThat(r3.getString("currNode")).isEqualTo("X3Y3Z2");

        JSONArray tasks = post("/business/getAllWcsTask", "").getJSONArray("result");
        assertThat(tasks).extracting(t -> ((JSONObject) t).getString("taskNo"))
                .contains(taskNo).anyMatch(t -> t.startsWith("AUTO-Move-R1-X3Y3Z1-"));

        JSONObject system = post("/business/getSystemInfo", "").getJSONObject("result");
        assertThat(system.getString("RunMode")).isEqualTo("normal");
        assertThat(system.getIntValue("IdleRobot")).isEqualTo(1); // R1 is locked to its move, R3's battery is below the alarm level
    }

    @Test
    void changeConfigAppliesAndStoresAnEditableSetting() throws Exception {
        JSONObject answer = post("/business/config/changeConfig", "{\"basicKey\":\"robot_auto_charging\",\"basicValue\":\"true\"}");

        // The change lands in the bean and in the database row.
        assertThat(answer.getIntValue("code")).isEqualTo(200);
        assertThat(config.isRobot_auto_charging()).isTrue();
        assertThat(jdbc.queryForObject("SELECT basicValue FROM wms_config_basic WHERE basicKey = 'robot_auto_charging'", String.class))
                .isEqualTo("true");
    }

    @Test
    void changeConfigRefusesAKeyThatIsNotEditableAnEmptyValueAndAValueOutsideItsSet() throws Exception {
        // Each refusal has its own message: unknown key, empty value, then a value outside the
        // allowed set for run_mode and robot_allot_mode.
        assertThat(post("/business/config/changeConfig", "{\"basicKey\":\"no_such_key\",\"basicValue\":\"1\"}").getString("msg"))
                .isEqualTo("当前参数不可修改!");
        assertThat(post("/business/config/changeConfig", "{\"basicKey\":\"run_mode\",\"basicValue\":\"\"}").getString("msg"))
                .isEqualTo("参数不合法!");
        assertThat(post("/business/config/changeConfig", "{\"basicKey\":\"run_mode\",\"basicValue\":\"fast\"}").getString("msg"))
                .isEqualTo("修改值不合法!");
        assertThat(post("/business/config/changeConfig", "{\"basicKey\":\"robot_allot_mode\",\"basicValue\":\"C\"}").getString("msg"))
                .isEqualTo("修改值不合法!");
        // None of the refused changes reached the stored run_mode.
        assertThat(jdbc.queryForObject("SELECT basicValue FROM wms_config_basic WHERE basicKey = 'run_mode'", String.class))
                .isEqualTo("normal");
    }
}
