/*
 * Spring service bean for ConfigRobotInfoEntity that adds no logic of its own; ServiceImpl sends
 * every IConfigRobotInfoService call through ConfigRobotInfoMapper.
 */
package com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.services.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.entity.ConfigRobotInfoEntity;
import com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.mapper.ConfigRobotInfoMapper;
import com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.services.IConfigRobotInfoService;

import org.springframework.stereotype.Service;

@Service
public class ConfigRobotInfoServiceImpl extends ServiceImpl<ConfigRobotInfoMapper, ConfigRobotInfoEntity>
        implements IConfigRobotInfoService {


}
