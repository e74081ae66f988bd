/*
 * Maps one row of wms_config_robot_info for each robot: its number, a maintenance flag, and homing
 * points for the normal, wait and out run modes. The wait and out modes each have a balanced
 * column plus A, B, A_PARTIAL and B_PARTIAL variants. Lombok generates getters, equals, hashCode,
 * and setters that return the entity so calls can chain.
 */
package com.brameto.moiiom.wcs.business.database.ConfigRobotInfo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 机器人信息配置表实体类：维护状态及各模式下的归位点
 */
@Data
@Accessors(chain = true)
@TableName("wms_config_robot_info")
public class ConfigRobotInfoEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database's auto-increment fills id on insert, so leave it null when creating a row.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 机器人编号
     */
    @TableField("robot_no")
    private String robotNo;

    /**
     * 是否维护中 0：否 1：是
     */
    @TableField("robot_maintenance")
    private Integer robotMaintenance;

    /**
     * 正常模式归位点
     */
    @TableField("normal_homing")
    private String normalHoming;

    /**
     * 待命模式归位点（均衡 / A / B / A_PARTIAL / B_PARTIAL）
     */
    @TableField("wait_homing")
    private String waitHoming;

    /**
     * The A, B and partial wait-mode points use the wait_homing column name with a suffix.
     */
    @TableField("wait_homing_a")
    private String waitHomingA;

    @TableField("wait_homing_b")
    private String waitHomingB;

    @TableField("wait_homing_a_partial")
    private String waitHomingAPartial;

    @TableField("wait_homing_b_partial")
    private String waitHomingBPartial;

    /**
     * 出库模式归位点（均衡 / A / B / A_PARTIAL / B_PARTIAL）
     */
    @TableField("out_homing")
    private String outHoming;

    /**
     * The out-mode variants follow the same suffix scheme on out_homing.
     */
    @TableField("out_homing_a")
    private String outHomingA;

    @TableField("out_homing_b")
    private String outHomingB;

    @TableField("out_homing_a_partial")
    private String outHomingAPartial;

    @TableField("out_homing_b_partial")
    private String outHomingBPartial;

    /**
     * 更新时间
     */
    @TableField("update_time")
    private Date updateTime;
}
