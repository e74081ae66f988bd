/*
 * MyBatis-Plus mapper for ConfigRobotInfoEntity rows: BaseMapper supplies the generic CRUD
 * methods, and @Mapper lets MyBatis register it.
 */
package com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.entity.ConfigRobotInfoEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ConfigRobotInfoMapper extends BaseMapper<ConfigRobotInfoEntity> {
}
