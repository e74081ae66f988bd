/*
 * Keeps an in-memory table of which basic config keys may be edited, fills it once from the config
 * database at startup, and applies edit requests against it. changeConfig runs one edit at a time,
 * both within this JVM through synchronized and across processes through a Redisson lock. It
 * checks that the key and value are non-empty, that checkFlag allows the key, and that checkValue
 * accepts the value. checkValue also pushes an accepted value into the BasicConfigManger bean.
 * Only after those steps is the value written to the database and echoed back in the success
 * result.
 */
package com.brameto.moiiom.wcs.handler.manager;

import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.business.config.BasicConfigManger;
import com.brameto.moiiom.wcs.business.database.ConfigBasic.entity.ConfigBasicEntity;
import com.brameto.moiiom.wcs.business.database.DatabaseManagerByBasicConfig;
import com.brameto.moiiom.wcs.handler.manager.data.vo.VoConfigChange;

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
public class BasicConfigManager {
    private final static Logger log = LoggerFactory.getLogger(BasicConfigManager.class);
    @Resource
    private RedissonClient redisson;

    /**
     * Name of the Redisson lock that every caller of changeConfig, in any process, must acquire
     * before editing.
     */
    private final static String TASK_MANAGER_CONFIG_LOCK_KEY = "task_manager_robot_lock_key";
    /**
     * 可否修改的参数列表:
     */
    private final ConcurrentHashMap<String, Boolean> editKeyList = new ConcurrentHashMap<>();


    @PostConstruct
    private void init() {
            initConfigKeyList();
    }

    private void initConfigKeyList() {
        DatabaseManagerByBasicConfig basicConfig = SpringUtils.getBean(DatabaseManagerByBasicConfig.class);
        List<ConfigBasicEntity> list = basicConfig.queryBasicConfigInfo(null);
        for (ConfigBasicEntity entity : list) {
            String basicKey = entity.getBasicKey();
            String basicEditFlag = entity.getBasicEditFlag();
            // Rows with no key, the placeholder key "none", or an empty edit flag are skipped, so
            // their keys stay non-editable.
            if (basicKey == null || basicKey.equals("none") || basicEditFlag == null || basicEditFlag.isEmpty()) {
                continue;
            }
            changeFlag(basicKey,basicEditFlag);
        }
    }

    /**
     * An empty or null flag returns early and leaves any existing entry for the key untouched
     * rather than clearing it.
     */
    public void changeFlag(String basicKey, String basicEditFlag) {
        if (basicEditFlag == null || basicEditFlag.isEmpty()) {
            return;
        }
        // Only "1" means editable; "0", "true" or any other text stores false.
        boolean editFlag = basicEditFlag.equalsIgnoreCase("1");
        editKeyList.put(basicKey, editFlag);
    }

    /**
     * Returns true only when the key was recorded with flag "1"; null, empty and unknown keys all
     * give false.
     */
    public boolean checkFlag(String basicKey) {
        if (basicKey == null || basicKey.isEmpty()) {
            return false;
        }
        Boolean editFlag = editKeyList.get(basicKey);
        return editFlag != null && editFlag;
    }


    public synchronized AjaxResult changeConfig(VoConfigChange configChange) {
        RLock lock = redisson.getLock(TASK_MANAGER_CONFIG_LOCK_KEY);
        try {
            // Blocks until the distributed lock is free; every return below passes through
            // finally, which releases it.
            lock.lock();
            String basicKey = configChange.getBasicKey();
            String basicValue = configChange.getBasicValue();
            if (basicKey == null || basicKey.isEmpty() || basicValue == null || basicValue.isEmpty()) {
                String msg = "参数不合法!";
                return AjaxResult.error(msg);
            }

            boolean ret = checkFlag(basicKey);
            if (!ret) {
                String msg = "当前参数不可修改!";
                return AjaxResult.error(msg);
            }

            //根据key和value进行判断
            boolean valueFlag = checkValue(basicKey, basicValue);
            // When checkValue returns true it has already applied the value to BasicConfigManger,
            // so the in-memory setting changes before the database write below.
            if (!valueFlag) {
                String msg = "修改值不合法!";
                return AjaxResult.error(msg);
            }

            //根据新的key和value来更新数据库
            DatabaseManagerByBasicConfig basicConfig = SpringUtils.getBean(DatabaseManagerByBasicConfig.class);
            // Persists the new value; a false return gives an error result, while the in-memory
            // setting applied by checkValue stays as set.
            boolean updated = basicConfig.updateBasicConfigInfo(basicKey, basicValue);
            if (!updated) {
                String msg = "参数修改失败!无法更新数据库!";
                return AjaxResult.error(msg);
            }

            // The success result carries the key and value exactly as received, including their
            // letter case.
            AjaxResult ajaxResult = AjaxResult.success();
            ajaxResult.put("basicKey", basicKey);
            ajaxResult.put("basicValue", basicValue);
            return ajaxResult;

        }catch (Exception e) {
            // Any exception becomes an error result carrying its message instead of propagating to
            // the caller.
            return AjaxResult.error(e.getMessage());
        }finally {
            lock.unlock();
        }
    }

    /**
     * Validates the value for four known keys, matched ignoring case, and applies an accepted
     * value to the BasicConfigManger bean; any other key passes with no check and no in-memory
     * change.
     */
    private boolean checkValue(String basicKey, String basicValue) {
        try {
            if (basicKey == null || basicKey.isEmpty()) {
                return false;
            }
            if (basicValue == null || basicValue.isEmpty()) {
                return false;
            }
            //todo 参数key和值如果要添加内容,都可以写在这里
            boolean isAutoChargingKey = basicKey.equalsIgnoreCase("robot_auto_charging");
            boolean isAutoStandbyKey = basicKey.equalsIgnoreCase("robot_auto_standby");
            boolean isRunModeKey = basicKey.equalsIgnoreCase("run_mode");
            boolean isAllotModeKey = basicKey.equalsIgnoreCase("robot_allot_mode");

            // Example: key "Robot_Auto_Charging" with value "TRUE" matches and stores true; with
            // "yes" it falls through to the final check and is rejected.
            if (isAutoChargingKey
                    && (basicValue.equalsIgnoreCase("true") || basicValue.equalsIgnoreCase("false"))) {
                BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
                basicConfigManger.setRobot_auto_charging(basicValue.equalsIgnoreCase("true"));
                return true;
            }

            if (isAutoStandbyKey
                    && (basicValue.equalsIgnoreCase("true") || basicValue.equalsIgnoreCase("false"))) {
                BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
                basicConfigManger.setRobot_auto_standby(basicValue.equalsIgnoreCase("true"));
                return true;
            }

            if (isRunModeKey
                    && (basicValue.equalsIgnoreCase("normal")
                    || basicValue.equalsIgnoreCase("wait")
                    || basicValue.equalsIgnoreCase("out"))) {
                BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
                // The run mode is stored as given, so "Wait" keeps its capital letter.
                basicConfigManger.setRun_mode(basicValue);
                return true;
            }

            // Reached when no branch above accepted the value: for unknown keys this gives true,
            // for the three known keys false, e.g. run_mode with "fast" returns false.
            if (!isAllotModeKey) {
                return !isAutoChargingKey && !isAutoStandbyKey && !isRunModeKey;
            }
            boolean isBalance = basicValue.equalsIgnoreCase("balance");
            boolean isA = basicValue.equalsIgnoreCase("A");
            boolean isB = basicValue.equalsIgnoreCase("B");
            boolean isAPartial = basicValue.equalsIgnoreCase("A_PARTIAL");
            boolean isBPartial = basicValue.equalsIgnoreCase("B_PARTIAL");
            // The allot mode must be one of these five names, compared ignoring case.
            if (!isBalance && !isA && !isB && !isAPartial && !isBPartial) {
                return false;
            }
            BasicConfigManger basicConfigManger = SpringUtils.getBean(BasicConfigManger.class);
            basicConfigManger.setRobot_allot_mode(basicValue);
            return true;
        }catch (Exception e) {
            // A failure in a bean lookup or setter is logged and reported as an invalid value.
            log.error("[ConfigManager.checkValue] Catch an exception {}", e.getMessage());
            return false;
        }
    }

}
