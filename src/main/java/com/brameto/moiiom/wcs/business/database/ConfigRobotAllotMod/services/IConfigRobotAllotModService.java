/*
 * Service contract for ConfigRobotAllotModEntity that adds nothing beyond the MyBatis-Plus
 * IService operations.
 */
package com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.services;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.entity.ConfigRobotAllotModEntity;

public interface IConfigRobotAllotModService extends IService<ConfigRobotAllotModEntity> {
}
