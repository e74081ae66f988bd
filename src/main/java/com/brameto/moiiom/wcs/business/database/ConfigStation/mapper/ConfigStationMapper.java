/*
 * MyBatis-Plus mapper for wms_config_station rows through ConfigStationEntity; all CRUD methods
 * come from BaseMapper.
 */
package com.brameto.moiiom.wcs.business.database.ConfigStation.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.moiiom.wcs.business.database.ConfigStation.entity.ConfigStationEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ConfigStationMapper extends BaseMapper<ConfigStationEntity> {

}
