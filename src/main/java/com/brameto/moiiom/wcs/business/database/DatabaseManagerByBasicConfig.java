/*
 * Reads and updates key-value rows of the basic configuration table through the injected service:
 * lookups filter by key or return every row, and updates overwrite the value of every row with a
 * given key.
 */
package com.brameto.moiiom.wcs.business.database;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.brameto.moiiom.wcs.business.database.ConfigBasic.entity.ConfigBasicEntity;
import com.brameto.moiiom.wcs.business.database.ConfigBasic.services.IConfigBasicService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 *
 * 基本信息表管理
 */
@Component
public class DatabaseManagerByBasicConfig {

    @Resource
    private IConfigBasicService iConfigBasicService;

    /**
     * @return 查询基本信息表
     */
    public List<ConfigBasicEntity> queryBasicConfigInfo(String basicConfigKey) {
        LambdaQueryWrapper<ConfigBasicEntity> queryWrapper = new LambdaQueryWrapper<>();
        // A null key adds no condition, so all rows come back; an empty string still filters.
        if (basicConfigKey != null) {
            queryWrapper.eq(ConfigBasicEntity::getBasicKey, basicConfigKey);
        }
        return iConfigBasicService.list(queryWrapper);
    }

    /**
     * 更新基本信息表
     *
     * @param basicKey     配置Key
     * @param basicValue   配置值
     * @return 是否更新成功
     */
    public boolean updateBasicConfigInfo(String basicKey,String basicValue) {
        // A blank key or value returns false without a database call, which is the same result as
        // a key that matches no row.
        if (basicKey == null || basicKey.isEmpty()) {
            return false;
        }
        if(basicValue == null || basicValue.isEmpty()){
            return false;
        }
        LambdaUpdateWrapper<ConfigBasicEntity> updateWrapper = new LambdaUpdateWrapper<>();
        updateWrapper.eq(ConfigBasicEntity::getBasicKey, basicKey);
        // Only the value is set, so under the default field strategy the other columns stay
        // unchanged.
        ConfigBasicEntity configBasicUpdate = new ConfigBasicEntity();
        configBasicUpdate.setBasicValue(basicValue);
        return iConfigBasicService.update(configBasicUpdate,updateWrapper);
    }


}
