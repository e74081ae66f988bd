/*
 * Spring service for BusinessTaskEntity rows that adds no logic of its own; every operation comes
 * from MyBatis-Plus ServiceImpl, which runs through BusinessTaskMapper.
 */
package com.brameto.moiiom.wcs.business.database.BusinessTask.services.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;
import com.brameto.moiiom.wcs.business.database.BusinessTask.mapper.BusinessTaskMapper;
import com.brameto.moiiom.wcs.business.database.BusinessTask.services.IBusinessTaskService;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean, so callers can inject it as IBusinessTaskService.
 */
@Service
public class BusinessTaskServiceImpl  extends ServiceImpl<BusinessTaskMapper, BusinessTaskEntity> implements IBusinessTaskService {

}
