/*
 * Spring service for ConfigBasicEntity rows that adds no logic of its own; every operation comes
 * from MyBatis-Plus ServiceImpl, which runs through ConfigBasicMapper.
 */
package com.brameto.moiiom.wcs.business.database.ConfigBasic.services.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.moiiom.wcs.business.database.ConfigBasic.entity.ConfigBasicEntity;
import com.brameto.moiiom.wcs.business.database.ConfigBasic.mapper.ConfigBasicMapper;
import com.brameto.moiiom.wcs.business.database.ConfigBasic.services.IConfigBasicService;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean, so callers can inject it as IConfigBasicService.
 */
@Service
public class ConfigBasicServiceImpl  extends ServiceImpl<ConfigBasicMapper, ConfigBasicEntity> implements IConfigBasicService {

}
