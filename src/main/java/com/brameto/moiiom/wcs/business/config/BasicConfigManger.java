/*
 * Holds the basic configuration settings as one Spring component, with Lombok generating getters,
 * setters, equals, hashCode and toString for every field. Field names are the same strings as the
 * keys in BasicNameDefines. The constructor gives every setting a default, so a fresh instance is
 * usable before any value is applied.
 */
package com.brameto.moiiom.wcs.business.config;

import com.brameto.moiiom.wcs.business.common.RobotAllotModeDefines;
import com.brameto.moiiom.wcs.business.common.RobotChooseDefines;
import com.brameto.moiiom.wcs.business.common.RunModeDefines;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 基础配置管理
 */
@Component
@EqualsAndHashCode
@ToString
@Data
public class BasicConfigManger {
    private static final Logger log = LoggerFactory.getLogger(BasicConfigManger.class);

    /**
     * Spring keeps a single shared instance of this component, so a setter call changes the value
     * that every class injecting it sees.
     */
    private String random_param;

    // 机器人选择规则
    private String task_choose_rules;

    // 分配模式设置
    private String run_mode;

    // 机器人分配模式
    private String robot_allot_mode;

    // 充电区容量
    private Integer charging_station_number;

    // WAIT模式中的机器人楼层选择
    private Integer wait_mode_choose_robot_layer;

    // http请求是否输出
    private boolean http_request_print_switch;

    // 空闲机器人充电设置
    private boolean robot_auto_charging;

    // 空闲机器人待机设置
    private boolean robot_auto_standby;

    // 穿梭车调度模式检测
    private boolean shuttle_run_mode_check;

    // 出库模式选择当前层机器人
    private boolean out_mode_choose_current_layer_robot;

    // 混合策略占比显示
    private boolean mixed_cost_print;

    /**
     * Defaults: random_param "0", all-rules choosing, normal run mode, balance allotment, charging
     * capacity 0, WAIT-mode layer 1, and every switch off; the booleans would be false anyway but
     * are set explicitly.
     */
    public BasicConfigManger() {
        this.random_param = "0";
        this.task_choose_rules = RobotChooseDefines.CHOOSE_RULES_NAME_ALL;
        this.run_mode = RunModeDefines.RUN_MODE_NORMAL;
        this.robot_allot_mode = RobotAllotModeDefines.MODE_BALANCE;
        this.charging_station_number = 0;
        this.wait_mode_choose_robot_layer = 1;
        this.http_request_print_switch = false;
        this.robot_auto_charging = false;
        this.robot_auto_standby = false;
        this.shuttle_run_mode_check = false;
        this.out_mode_choose_current_layer_robot = false;
        this.mixed_cost_print = false;
    }

}
