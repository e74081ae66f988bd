/*
 * Reads robot allocation mode settings from the configuration table through the injected service;
 * it offers no writes.
 */
package com.brameto.moiiom.wcs.business.database;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.entity.ConfigRobotAllotModEntity;
import com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.services.IConfigRobotAllotModService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class DatabaseManagerByRobotAllotMod {

    @Resource
    private IConfigRobotAllotModService iConfigRobotAllotModService;

    /**
     * 查询机器人分配模式
     *
     * @param robotAllotMode     机器人分配模式
     * @return 机器人分配模式信息
     */
    public List<ConfigRobotAllotModEntity> queryConfigRobotAllotMod(String robotAllotMode) {
        //  查询机器人分配模式
        LambdaQueryWrapper<ConfigRobotAllotModEntity> queryWrapper = new LambdaQueryWrapper<>();
        // A null mode skips the filter, so every configured mode is returned, while a given mode
        // returns only rows with that value.
        if (robotAllotMode != null) {
            queryWrapper.eq(ConfigRobotAllotModEntity::getRobotAllotMode, robotAllotMode);
        }
        return iConfigRobotAllotModService.list(queryWrapper);
    }


}
