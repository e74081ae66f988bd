/*
 * Maps one row of wms_config_robot_allot_mod: a robot allot mode with two group values and a
 * description, using snake_case columns; Lombok supplies the accessors and chained setters.
 */
package com.brameto.moiiom.wcs.business.database.ConfigRobotAllotMod.entity;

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
@TableName("wms_config_robot_allot_mod")
public class ConfigRobotAllotModEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Auto-increment key filled by the database on insert, so it is null before saving.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @TableField("robot_allot_mode")
    private String robotAllotMode;

    @TableField("group_a")
    private String groupA;

    @Excel(name = "group_b")
    @TableField("group_b")
    private String groupB;

    @Excel(name = "mode_desc")
    @TableField("mode_desc")
    private String modeDesc;

}
