/*
 * Spring service bean for station configuration with no methods of its own; ServiceImpl routes
 * every IConfigStationService call through ConfigStationMapper.
 */
package com.brameto.moiiom.wcs.business.database.ConfigStation.services.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.moiiom.wcs.business.database.ConfigStation.entity.ConfigStationEntity;
import com.brameto.moiiom.wcs.business.database.ConfigStation.mapper.ConfigStationMapper;
import com.brameto.moiiom.wcs.business.database.ConfigStation.services.IConfigStationService;

import org.springframework.stereotype.Service;

@Service
public class ConfigStationServiceImpl extends ServiceImpl<ConfigStationMapper, ConfigStationEntity>
        implements IConfigStationService {


}
