/*
 * Gives MyBatis-Plus generic CRUD and query operations for ConfigBasicEntity rows, with no
 * hand-written SQL.
 */
package com.brameto.moiiom.wcs.business.database.ConfigBasic.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.moiiom.wcs.business.database.ConfigBasic.entity.ConfigBasicEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ConfigBasicMapper extends BaseMapper<ConfigBasicEntity> {

}
