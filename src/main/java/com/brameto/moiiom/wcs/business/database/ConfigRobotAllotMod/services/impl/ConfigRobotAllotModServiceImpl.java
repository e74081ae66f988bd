/*
 * Spring service that implements its contract wholly by inheriting MyBatis-Plus ServiceImpl, which
 * hands each operation to the injected ConfigRobotAllotModMapper.
 */
package com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.services.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.entity.ConfigRobotAllotModEntity;
import com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.mapper.ConfigRobotAllotModMapper;
import com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.services.IConfigRobotAllotModService;

import org.springframework.stereotype.Service;

@Service
public class ConfigRobotAllotModServiceImpl extends ServiceImpl<ConfigRobotAllotModMapper, ConfigRobotAllotModEntity>
        implements IConfigRobotAllotModService {


}
