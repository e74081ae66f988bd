/*
 * Maps one row of wms_config_basic as a key/value setting with a description and an edit flag;
 * Lombok generates the accessors, and chained setters return the entity.
 */
package com.brameto.moiiom.wcs.business.database.ConfigBasic.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brameto.moiiom.common.annotation.Excel;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
@TableName("wms_config_basic")
public class ConfigBasicEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns this auto-increment id on insert, so it stays null until the row is
     * saved.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * The column name is set explicitly because MyBatis-Plus's default camel-to-underscore naming
     * would look for basic_key instead.
     */
    @Excel(name = "basicKey")
    @TableField("basicKey")
    private String basicKey;

    @Excel(name = "basicValue")
    @TableField("basicValue")
    private String basicValue;

    @Excel(name = "basicDesc")
    @TableField("basicDesc")
    private String basicDesc;

    @Excel(name = "basicEditFlag")
    @TableField("basicEditFlag")
    private String basicEditFlag;

}
