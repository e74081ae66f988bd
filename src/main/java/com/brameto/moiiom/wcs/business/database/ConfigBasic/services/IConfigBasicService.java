/*
 * Service contract for ConfigBasicEntity; it inherits the IService helpers and declares nothing
 * else.
 */
package com.brameto.moiiom.wcs.business.database.ConfigBasic.services;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.moiiom.wcs.business.database.ConfigBasic.entity.ConfigBasicEntity;

public interface IConfigBasicService extends IService<ConfigBasicEntity> {

}
