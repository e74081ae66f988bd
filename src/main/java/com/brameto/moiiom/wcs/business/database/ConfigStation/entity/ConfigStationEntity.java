/*
 * Maps one row of the wms_config_station table: a station's code, main and standby positions,
 * group, and enabled flag. Lombok @Data generates the accessors, equals, hashCode and toString.
 * @Accessors(chain = true) makes each setter return this, so fields can be set in one chained
 * expression. The database assigns the id on insert (IdType.AUTO), so it stays null until the
 * entity is saved.
 */
package com.brameto.moiiom.wcs.business.database.ConfigStation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 描述: 输送线站点表实体类
 */
@Data
@Accessors(chain = true)
@TableName("wms_config_station")
public class ConfigStationEntity implements Serializable {
    /**
     * A fixed serial version keeps earlier serialized instances readable while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 全局唯一的标识 <br>
     * 字段名称： id（数据库中字段id）<br>
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 输送线站点编码 <br>
     **/
    @TableField(value = "station_code")
    private String stationCode;

    /**
     * 输送线站点位置 <br>
     **/
    @TableField(value = "station_position")
    private String stationPosition;

    /**
     * 输送线站点备用位置 <br>
     **/
    @TableField(value = "station_standby_position")
    private String stationStandbyPosition;

    /**
     * 所在的副站区域 <br>
     **/
    @TableField(value = "station_group")
    private String stationGroup;

    /**
     * 是否允许使用 <br>
     **/
    @TableField(value = "station_enabled")
    private Integer stationEnabled;

}
