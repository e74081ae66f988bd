/*
 * Looks up station configuration rows by station code through the injected service, returning all
 * stations when no code is given.
 */
package com.brameto.moiiom.wcs.business.database;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.brameto.moiiom.wcs.business.database.ConfigStation.entity.ConfigStationEntity;
import com.brameto.moiiom.wcs.business.database.ConfigStation.services.IConfigStationService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class DatabaseManagerByStationConfig {

    @Resource
    private IConfigStationService iConfigStationService;

    /**
     * 查询站点位置信息
     *
     * @param stationPosition   站点位置编号
     * @return 站点位置信息
     */
    public List<ConfigStationEntity> queryConfigStation(String stationPosition) {
        LambdaQueryWrapper<ConfigStationEntity> queryWrapper = new LambdaQueryWrapper<>();
        // The parameter is compared with the station code column; null skips the filter, while an
        // empty string still filters and matches only empty codes.
        if (stationPosition != null) {
            queryWrapper.eq(ConfigStationEntity::getStationCode, stationPosition);
        }
        return iConfigStationService.list(queryWrapper);
    }


}
