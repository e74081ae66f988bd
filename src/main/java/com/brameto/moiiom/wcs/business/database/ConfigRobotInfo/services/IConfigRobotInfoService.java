/*
 * Service contract for ConfigRobotInfoEntity that inherits the MyBatis-Plus IService save, query
 * and batch operations unchanged.
 */
package com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.services;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.entity.ConfigRobotInfoEntity;

public interface IConfigRobotInfoService extends IService<ConfigRobotInfoEntity> {
}
