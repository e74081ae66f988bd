/*
 * Service contract for BusinessTaskEntity; it inherits the MyBatis-Plus IService helpers and adds
 * no methods.
 */
package com.brameto.moiiom.wcs.business.database.BusinessTask.services;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;

public interface IBusinessTaskService extends IService<BusinessTaskEntity> {

}
