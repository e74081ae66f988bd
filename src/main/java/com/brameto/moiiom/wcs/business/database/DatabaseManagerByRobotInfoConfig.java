/*
 * Looks up robot configuration rows by robot number and switches a robot's maintenance flag. The
 * flag is stored as an integer column and the update time is stamped at the same moment. Both
 * operations go through the injected service.
 */
package com.brameto.moiiom.wcs.business.database;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.entity.ConfigRobotInfoEntity;
import com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.services.IConfigRobotInfoService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class DatabaseManagerByRobotInfoConfig {

    @Resource
    private IConfigRobotInfoService iConfigRobotInfoService;

    /**
     * 查询机器人信息配置
     *
     * @param robotNo     机器人编号
     * @return 机器人信息配置
     */
    public List<ConfigRobotInfoEntity> queryConfigRobotInfo(String robotNo) {
        //  查询机器人信息配置
        LambdaQueryWrapper<ConfigRobotInfoEntity> queryWrapper = new LambdaQueryWrapper<>();
        // A null robot number means no filter, so the whole robot list comes back.
        if (robotNo != null) {
            queryWrapper.eq(ConfigRobotInfoEntity::getRobotNo, robotNo);
        }
        return iConfigRobotInfoService.list(queryWrapper);
    }

    /**
     * 更新数据：机器人维护
     *
     * @param robotNo     机器人编号
     * @param maintenance 维修中
     * @return false 更新失败；true 更新成功
     */
    public boolean updateRobotMaintenance(String robotNo, boolean maintenance) {
        // Unlike the query, blank robot numbers are refused, so the update always carries a
        // robot-number condition.
        if (robotNo == null || robotNo.isEmpty()) {
            return false;
        }
        // The flag is stored as 1 for true and 0 for false, e.g. maintenance=true writes 1.
        int maintenance_int = 0;
        if (maintenance) {
            maintenance_int = 1;
        }
        LambdaUpdateWrapper<ConfigRobotInfoEntity> updateWrapper = new LambdaUpdateWrapper<>();
        updateWrapper.eq(ConfigRobotInfoEntity::getRobotNo, robotNo);
        ConfigRobotInfoEntity configRobotInfoUpdate = new ConfigRobotInfoEntity();
        configRobotInfoUpdate.setRobotMaintenance(maintenance_int);
        // Only the maintenance flag and the update time are set, so other columns are left as they
        // are under the default field strategy. The result is true when a matching row changed.
        configRobotInfoUpdate.setUpdateTime(new Date());
        return iConfigRobotInfoService.update(configRobotInfoUpdate, updateWrapper);
    }
}
