/*
 * MyBatis-Plus mapper that gives generic CRUD on ConfigRobotAllotModEntity and adds no custom
 * queries.
 */
package com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.entity.ConfigRobotAllotModEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ConfigRobotAllotModMapper extends BaseMapper<ConfigRobotAllotModEntity> {
}
