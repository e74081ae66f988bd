/*
 * Gives MyBatis-Plus generic CRUD and query operations for BusinessTaskEntity rows, with no
 * hand-written SQL.
 */
package com.brameto.moiiom.wcs.business.database.BusinessTask.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.moiiom.wcs.business.database.BusinessTask.entity.BusinessTaskEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BusinessTaskMapper extends BaseMapper<BusinessTaskEntity> {

}
