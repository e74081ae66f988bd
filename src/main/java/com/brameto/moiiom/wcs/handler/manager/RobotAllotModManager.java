/*
 * Holds the robot allot-mode rules from the database, keyed by mode name, and uses the rule for
 * the current mode to put each robot in group "A", group "B" or no group. The rules are loaded
 * once at startup. renewConfig, serialized across processes by a Redisson lock, reloads them and
 * logs added, changed and removed modes. It then replaces the local map contents and calls
 * robotRenewMode. robotRenewMode reads the selected mode from BasicConfigManger, splits that
 * rule's comma-separated robot lists and writes the group onto each RobotInfo that RobotManager
 * holds.
 */
package com.brameto.moiiom.wcs.handler.manager;

import cn.hutool.core.util.StrUtil;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.entity.ConfigRobotAllotModEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByRobotAllotMod;
import com.brameto.moiiom.wcs.handler.manager.bean.RobotInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RobotAllotModManager {
    private final static Logger log = LoggerFactory.getLogger(RobotAllotModManager.class);
    @Resource
    private RedissonClient redisson;
    private final static String ROBOT_ALLOT_MOD_RENEW_LOCK_KEY = "TASK_ROBOT_ALLOT_MOD_RENEW_LOCK_KEY";
    /**
     * 自动调度规则列表:
     */
    private final ConcurrentHashMap<String, ConfigRobotAllotModEntity> robotAllotModList = new ConcurrentHashMap<>();

    @PostConstruct
    private void init() {
        initConfigList();
    }

    private void initConfigList() {
        DatabaseManagerByRobotAllotMod databaseManager = SpringUtils.getBean(DatabaseManagerByRobotAllotMod.class);
        List<ConfigRobotAllotModEntity> list = databaseManager.queryConfigRobotAllotMod(null);
        for (ConfigRobotAllotModEntity entity : list) {
            String robotAllotMode = entity.getRobotAllotMode();
            if (robotAllotMode == null || robotAllotMode.isEmpty()) {
                continue;
            }
            // A later row with the same mode name replaces an earlier one.
            robotAllotModList.put(robotAllotMode, entity);
        }
    }

    public void renewConfig() {
        RLock lock = redisson.getLock(ROBOT_ALLOT_MOD_RENEW_LOCK_KEY);
        try{
            // The lock is held for the whole reload and regrouping, and finally releases it even
            // when an exception is only logged.
            lock.lock();
            ConcurrentHashMap<String, ConfigRobotAllotModEntity>
                    newList   = new ConcurrentHashMap<>();
            //更新配置文件,如果:
            //第一:如果发现新增的配置文件,添加
            //第二:如果配置文件内容有更新,更新本地记录
            DatabaseManagerByRobotAllotMod databaseManager = SpringUtils.getBean(DatabaseManagerByRobotAllotMod.class);
            List<ConfigRobotAllotModEntity> list = databaseManager.queryConfigRobotAllotMod(null);
            for (ConfigRobotAllotModEntity entity : list) {
                String robotAllotMode = entity.getRobotAllotMode();
                if (robotAllotMode == null || robotAllotMode.isEmpty()) {
                    continue;
                }
                String groupA=entity.getGroupA();
                String groupB=entity.getGroupB();
                // The group comparison only decides what is logged; every row with a mode name
                // goes into newList below either way.
                if (robotAllotModList.containsKey(robotAllotMode)){
                    ConfigRobotAllotModEntity modEntity=robotAllotModList.get(robotAllotMode);
                    if (modEntity!=null) {
                        String modEntityGroupA=modEntity.getGroupA();
                        String modEntityGroupB=modEntity.getGroupB();
                        // StrUtil.equalsIgnoreCase treats two nulls as equal, so a group that
                        // stays null is not reported as changed.
                        boolean groupAChanged=  !StrUtil.equalsIgnoreCase(groupA, modEntityGroupA);
                        boolean groupBChanged= !StrUtil.equalsIgnoreCase(groupB, modEntityGroupB);
                        if (groupAChanged||groupBChanged) {
                            log.info("[RobotAllotModManager] renew Robot AllotMod! [robotAllotMode:{}],[groupA:{}],[groupB:{}]",
                                    robotAllotMode,groupA,groupB);
                        }
                    }
                }else{
                    log.info("[RobotAllotModManager] add Robot AllotMod! [robotAllotMode:{}],[groupA:{}],[groupB:{}]",
                            robotAllotMode,groupA,groupB);
                }
                newList.put(robotAllotMode, entity);
            }
            //更新本地记录的新的列表
            for (String robotAllotMode : this.robotAllotModList.keySet()) {
                boolean ret = newList.containsKey(robotAllotMode);
                if (!ret) {
                    log.info("[RobotAllotModManager] remove add Robot AllotMod! [robotAllotMode:{}]",
                            robotAllotMode);
                    this.robotAllotModList.remove(robotAllotMode);
                }
            }
            // Adds new modes and replaces existing entries with the freshly read rows, so the map
            // ends up holding exactly the rows of the query result.
            robotAllotModList.putAll(newList);
            //更新所有车辆应该有的调度模式:AB分区模式
            robotRenewMode();

        }catch (Exception e){
            log.error("[RobotAllotModManager.renewConfig] catch on Exception {}",e.getMessage());
        }finally {
            lock.unlock();
        }

    }

    /**
     * If the selected mode has no rule in the map, every robot keeps the group it already had.
     */
    private void robotRenewMode(){
        BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
        String robotAllotMode = basicConfigManger.getRobot_allot_mode();
        //更新到每辆车上去[robotGroup=robotAllotModel]
        ConfigRobotAllotModEntity entity = robotAllotModList.get(robotAllotMode);
        if (entity == null) {
            return;
        }
        List<String> groupValueA =getGroupList(entity.getGroupA());
        List<String> groupValueB =getGroupList(entity.getGroupB());

        //根据车辆列表,更新AB分区!
        RobotManager robotManager = SpringUtils.getBean(RobotManager.class);
        List<String> allRobotNo =  robotManager.getAllRobotNo();
        for (String robotNo : allRobotNo) {
            RobotInfo info = robotManager.getRobotInfo(robotNo);
            if (info == null) {
                continue;
            }
            // Names are compared exactly as split, so with "R1, R2" the entry is " R2" and robot
            // "R2" does not match.
            boolean inGroupA = groupValueA.contains(robotNo);
            boolean inGroupB = groupValueB.contains(robotNo);
            // Robots named in neither list get an empty group.
            if (!inGroupA && !inGroupB) {
                //设置为空值
                info.setRobotGroup("");
                continue;
            }
            //根据AB组进行设置
            if (inGroupA) {
                info.setRobotGroup("A");
            }
            // A robot in both lists ends as "B" because this runs after the A assignment: with
            // groupA "R1,R2" and groupB "R2,R3", R1 is A, R2 and R3 are B, and any other robot is
            // empty.
            if (inGroupB) {
                info.setRobotGroup("B");
            }
        }

    }

    /**
     * Splits on commas without trimming; null or empty input gives an empty list, and the
     * Arrays.asList result is fixed-size.
     */
    private List<String> getGroupList(String groupValue) {
        try {
            if (groupValue == null || groupValue.isEmpty()) {
                return new ArrayList<>();
            }
            String[] values = groupValue.split(",");
            //创建一个list, 把值都加进去
            return Arrays.asList(values);
        }catch (Exception e) {
            log.error("[RobotAllotModManager.getGroupList] catch on Exception {}",e.getMessage());
            return new ArrayList<>();
        }
    }
}
