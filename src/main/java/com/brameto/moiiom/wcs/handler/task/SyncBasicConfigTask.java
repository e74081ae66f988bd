/*
 * Every five seconds, reads all rows of the basic config table and copies each recognised key's
 * value into the shared BasicConfigManger bean, so settings edited in the database take effect
 * without a restart. doSyncBasicConfig loops over the rows and switches on the key to pick one
 * Sync method per setting. Each Sync method looks up its beans through SpringUtils, compares the
 * held value with the database value, logs if they differ, and then writes the value. Boolean
 * switches become true only for the exact string "true". Enumerated and numeric settings are
 * checked first, and a rejected value leaves the held setting as it was. A change of run mode or
 * robot allot mode also calls syncHomingPosition.
 */
package com.brameto.moiiom.wcs.handler.task;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.database.ConfigBasic.entity.ConfigBasicEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBasicConfig;
import com.brameto.moiiom.wcs.handler.manager.RobotHomingPositionManager;
import com.brameto.moiiom.wcs.util.intUtils;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class SyncBasicConfigTask {

    private static final Logger log = LoggerFactory.getLogger(SyncBasicConfigTask.class);

    /**
     * With fixedDelay, each run starts 5000 ms after the previous one ends, so runs never overlap.
     * The first run starts 1000 ms after startup.
     */
    @Scheduled(initialDelay=1000, fixedDelay=5000)
    public void doHandle() {
        try {

            try {
                // An exception from any row propagates here and ends the current pass, so rows
                // after it are skipped until the next pass, which starts again from the first row.
                doSyncBasicConfig();
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace.
                log.error("[SyncBasicConfigTask.doHandle] Catch on exception:{}", e.getMessage());
            }
        } catch (Exception e) {
            log.error("[SyncBasicConfigTask] Catch on exception:{}", e.getMessage());
        }

    }

    private void doSyncBasicConfig() {

        // The bean is fetched on every run through SpringUtils rather than held in a field.
        DatabaseManagerByBasicConfig databaseManagerByBasicConfig = SpringUtils.getBean(DatabaseManagerByBasicConfig.class);

        //查询基础配置表数据
        List<ConfigBasicEntity> list = databaseManagerByBasicConfig.queryBasicConfigInfo(null);

        // Rows are handled in list order. If the same key appears in two rows, the later row's
        // value is what remains after the pass.
        for (ConfigBasicEntity baseInfo:list) {

            //获取数据库基础配置信息
            String basicKey = baseInfo.getBasicKey();
            String basicValue = baseInfo.getBasicValue();

            //如果数据库表Value为null或key为"none"，不做任何处理
            if (basicValue == null) {
                continue;
            }

            // A null key throws a NullPointerException here, which ends the pass in doHandle. Keys
            // with no matching case fall through the switch and are ignored.
            if (basicKey.equals("none")) {
                continue;
            }


            //针对所传key，做出对应的处理
            switch (basicKey) {
                //TODO 每添加一条新的Key，务必也要添加相匹配的Case判断分支
                case "random_param":
                    SyncRandomParam(basicValue);
                    break;
                case "http_request_print_switch":
                    SyncHttpRequestPrintSwitch(basicValue);
                    break;
                case "task_choose_rules":
                    SyncChooseRules(basicValue);
                    break;
                case "robot_auto_charging":
                    SyncRobotAutoChargingSwitch(basicValue);
                    break;
                case "robot_auto_standby":
                    SyncRobotAutoStandbySwitch(basicValue);
                    break;
                case "run_mode":
                    SyncRunMode(basicValue);
                    break;
                case "charging_station_number":
                    SyncChargingStationNumber(basicValue);
                    break;
                case "robot_allot_mode":
                    SyncRobotAllotMode(basicValue);
                    break;
                case "wait_mode_choose_robot_layer":
                    SyncWaitModeChooseRobotLayer(basicValue);
                    break;
                case "shuttle_run_mode_check":
                    SyncShuttleRunModeCheckSwitch(basicValue);
                    break;
                case "out_mode_choose_current_layer_robot":
                    SyncOutModChooseCurrentLayerRobotSwitch(basicValue);
                    break;
                case "mixed_cost_print":
                    SyncMixedCostPrintSwitch(basicValue);
                    break;
            }

        }

    }

    //同步更新随机参数
    private void SyncRandomParam(String basicValue) {

        //获取当前值，判断与数据库对应Key的value值是否相同
        String currentValue = SpringUtils.getBean(BasicConfigManger.class).getRandom_param();
        // The setter below runs even when the values are equal, so only the log depends on this
        // comparison.
        if (!Objects.equals(currentValue, basicValue)) {
            log.info("[SyncBasicConfigTask] Random Param Change.[current:{}]", basicValue);
        }

        //应用更新后参数值
        SpringUtils.getBean(BasicConfigManger.class).setRandom_param(basicValue);
    }

    //同步更新任务选择规则
    private void SyncChooseRules(String basicValue) {

        //获取当前值，判断与数据库对应Key的value值是否相同
        String currentValue = SpringUtils.getBean(BasicConfigManger.class).getTask_choose_rules();
        if (!Objects.equals(currentValue, basicValue)) {
            log.info("[SyncBasicConfigTask] Task Choose rules Change.[oldValue:{}][current:{}]", currentValue, basicValue);
        }

        //应用更新后参数值
        SpringUtils.getBean(BasicConfigManger.class).setTask_choose_rules(basicValue);
    }

    //同步HTTP请求及响应打印开关
    private void SyncHttpRequestPrintSwitch(String basicValue) {

        //对开关值的数据转换，修改为bool类型
        boolean status = "true".equals(basicValue);

        // The match is case-sensitive and untrimmed, so "TRUE" or " true" both map to false and
        // turn the switch off.
        final boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isHttp_request_print_switch();
        if (currentStatus != status) {
            log.info("[SyncBasicConfigTask] Http Request Print Switch Change.[currentSwitch:{}]", status);
        }

        //应用同步值
        SpringUtils.getBean(BasicConfigManger.class).setHttp_request_print_switch(status);
    }

    //同步机器人自动前往充电开关
    private void SyncRobotAutoChargingSwitch(String basicValue) {

        //对开关值的数据转换，修改为bool类型
        boolean status = "true".equals(basicValue);

        // Same conversion as the other switches: any value other than exactly "true" stores false.
        final boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isRobot_auto_charging();
        if (currentStatus != status) {
            log.info("[SyncBasicConfigTask] Robot Auto Charging Switch Change.[currentSwitch:{}]", status);
        }

        //应用同步值
        SpringUtils.getBean(BasicConfigManger.class).setRobot_auto_charging(status);
    }

    //同步机器人自动前往待机开关
    private void SyncRobotAutoStandbySwitch(String basicValue) {

        //对开关值的数据转换，修改为bool类型
        boolean status = "true".equals(basicValue);

        final boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isRobot_auto_standby();
        if (currentStatus != status) {
            log.info("[SyncBasicConfigTask] Robot Auto Standby Switch Change.[currentSwitch:{}]", status);
        }

        //应用同步值
        SpringUtils.getBean(BasicConfigManger.class).setRobot_auto_standby(status);
    }

    //同步运行模式
    private void SyncRunMode(String basicValue) {

        //合法数据判断
        boolean isNormal = basicValue.equalsIgnoreCase("normal");
        // These checks ignore case, but the raw string is stored, so "WAIT" is accepted and kept
        // as "WAIT". An unknown value is logged and leaves the run mode unchanged.
        boolean isWait = basicValue.equalsIgnoreCase("wait");
        boolean isOut = basicValue.equalsIgnoreCase("out");
        if (!isNormal && !isWait && !isOut) {
            log.info("[SyncBasicConfigTask] Unknown Run Mode .[current:{}]", basicValue);
            return;
        }

        //判断与当前值是否一致
        final String runMode = SpringUtils.getBean(BasicConfigManger.class).getRun_mode();
        //应用更新后参数值
        SpringUtils.getBean(BasicConfigManger.class).setRun_mode(basicValue);
        // Objects.equals is case-sensitive, so a change from "wait" to "Wait" counts as a change
        // and triggers a homing resync. The new mode is already stored when syncHomingPosition
        // runs.
        if (!Objects.equals(runMode, basicValue)) {
            log.info("[SyncBasicConfigTask] Run Mode Change.[oldValue:{}][current:{}]", runMode, basicValue);
            SpringUtils.getBean(RobotHomingPositionManager.class).syncHomingPosition();
        }
    }

    //同步充电站点数量
    private void SyncChargingStationNumber(String basicValue) {

        // A value that isNumber rejects is skipped silently, with no log. If isNumber accepts a
        // string that parseInt rejects, such as a number beyond the int range, the
        // NumberFormatException ends this pass.
        if (intUtils.isNumber(basicValue)) {
            int dbValue = Integer.parseInt(basicValue);
            final int currentValue = SpringUtils.getBean(BasicConfigManger.class).getCharging_station_number();
            if (dbValue != currentValue) {
                log.info("[SyncBasicConfigTask] Charging Station Number Change.[dbValue:{}]", dbValue);
            }

            //应用同步值
            SpringUtils.getBean(BasicConfigManger.class).setCharging_station_number(dbValue);
        }
    }

    //同步待命模式选择机器人楼层
    private void SyncWaitModeChooseRobotLayer(String basicValue) {

        if (intUtils.isNumber(basicValue)) {
            int dbValue = Integer.parseInt(basicValue);
            // Only layers 1 through 5 are applied. For example, "3" is stored, while "0" or "6"
            // return silently and keep the current layer.
            if (dbValue < 1 || dbValue > 5) {
                return;
            }

            final int currentValue = SpringUtils.getBean(BasicConfigManger.class).getWait_mode_choose_robot_layer();
            if (dbValue != currentValue) {
                log.info("[SyncBasicConfigTask] WaitMode Choose Robot Layer Change.[dbValue:{}]", dbValue);
            }

            //应用同步值
            SpringUtils.getBean(BasicConfigManger.class).setWait_mode_choose_robot_layer(dbValue);
        }
    }

    //同步机器人分配模式
    private void SyncRobotAllotMode(String basicValue) {

        //合法数据判断
        boolean isBalance = basicValue.equalsIgnoreCase("balance");
        // Any casing is accepted, so "a_partial" passes the check and is stored exactly as
        // written. An unrecognised value is logged and the current mode is kept.
        boolean isA = basicValue.equalsIgnoreCase("A");
        boolean isB = basicValue.equalsIgnoreCase("B");
        boolean isAPartial = basicValue.equalsIgnoreCase("A_PARTIAL");
        boolean isBPartial = basicValue.equalsIgnoreCase("B_PARTIAL");
        if (!isBalance && !isA && !isB && !isAPartial && !isBPartial) {
            log.info("[SyncBasicConfigTask] Unknown Robot Allot Mode .[current:{}]", basicValue);
            return;
        }

        //判断与当前值是否一致
        final String currentValue = SpringUtils.getBean(BasicConfigManger.class).getRobot_allot_mode();
        //应用更新后参数值
        SpringUtils.getBean(BasicConfigManger.class).setRobot_allot_mode(basicValue);
        // The new mode is written before this comparison, so syncHomingPosition sees the updated
        // allot mode. A change in case alone also counts as a change here.
        if (!Objects.equals(currentValue, basicValue)) {
            log.info("[SyncBasicConfigTask] Robot Allot Change.[oldValue:{}][current:{}]", currentValue, basicValue);
            SpringUtils.getBean(RobotHomingPositionManager.class).syncHomingPosition();
        }
    }

    //同步梭车运行模式检测开关
    private void SyncShuttleRunModeCheckSwitch(String basicValue) {

        //对开关值的数据转换，修改为bool类型
        boolean status = "true".equals(basicValue);

        // Any value other than exactly "true" disables the shuttle run mode check.
        final boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isShuttle_run_mode_check();
        if (currentStatus != status) {
            log.info("[SyncBasicConfigTask] Shuttle Run Mod Switch Change.[currentSwitch:{}]", status);
        }

        //应用同步值
        SpringUtils.getBean(BasicConfigManger.class).setShuttle_run_mode_check(status);
    }

    //同步出库模式选择当前层机器人开关
    private void SyncOutModChooseCurrentLayerRobotSwitch(String basicValue) {

        //对开关值的数据转换，修改为bool类型
        boolean status = "true".equals(basicValue);

        // The same "true"-only conversion decides whether out mode picks a robot on the current
        // layer.
        final boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isOut_mode_choose_current_layer_robot();
        if (currentStatus != status) {
            log.info("[SyncBasicConfigTask] OutMod Choose Current Layer Robot Switch Change.[currentSwitch:{}]", status);
        }

        //应用同步值
        SpringUtils.getBean(BasicConfigManger.class).setOut_mode_choose_current_layer_robot(status);
    }

    //同步混合费用打印开关
    private void SyncMixedCostPrintSwitch(String basicValue) {

        //对开关值的数据转换，修改为bool类型
        boolean status = "true".equals(basicValue);

        // The last switch follows the same rule: the log fires only on a change, while the setter
        // below always runs.
        final boolean currentStatus = SpringUtils.getBean(BasicConfigManger.class).isMixed_cost_print();
        if (currentStatus != status) {
            log.info("[SyncBasicConfigTask] Sync Mixed Cost Print Switch Change.[currentSwitch:{}]", status);
        }

        //应用同步值
        SpringUtils.getBean(BasicConfigManger.class).setMixed_cost_print(status);
    }

}
