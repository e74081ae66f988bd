/*
 * Service contract for station configuration that inherits every generic IService operation for
 * ConfigStationEntity unchanged.
 */
package com.brameto.moiiom.wcs.business.database.ConfigStation.services;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.moiiom.wcs.business.database.ConfigStation.entity.ConfigStationEntity;

public interface IConfigStationService extends IService<ConfigStationEntity> {
}
