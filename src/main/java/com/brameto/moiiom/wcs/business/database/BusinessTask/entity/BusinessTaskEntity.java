/*
 * MyBatis-Plus entity for one row of the wms_record_task_business table, describing a robot task
 * with its pallet, start and destination nodes and floors, status, type and priority. Lombok
 * generates the accessors, and chain mode makes setters return this so calls can be chained. The
 * id is left to the database's auto-increment on insert. Both timestamps use the pattern
 * yyyy-MM-dd HH:mm:ss for JSON and for Spring form binding.
 */
package com.brameto.moiiom.wcs.business.database.BusinessTask.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 业务-任务表实体类
 */
@Data
@Accessors(chain = true)
@ToString
@TableName("wms_record_task_business")
public class BusinessTaskEntity implements Serializable {

    /**
     * A fixed serialization version keeps serialized forms compatible when fields change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 任务编号
     */
    @TableField("task_no")
    private String taskNo;
    /**
     * 机器人编号
     */
    @TableField("task_robot_no")
    private String taskRobotNo;
    /**
     * 任务描述
     */
    @TableField("task_desc")
    private String taskDesc;
    /**
     * 任务状态
     */
    @TableField("task_status")
    private String taskStatus;
    /**
     * 任务类型
     */
    @TableField("task_type")
    private Integer taskType;
    /**
     * 自动任务类型
     */
    @TableField("auto_task_type")
    private Integer autoTaskType;
    /**
     * 优先级
     */
    @TableField("task_priority")
    private Integer priority;
    /**
     * 托盘号
     */
    @TableField("pallet_code")
    private String palletCode;
    /**
     * 起点
     */
    @TableField("start_node")
    private String startNode;
    /**
     * 终点
     */
    @TableField("dest_node")
    private String destNode;
    /**
     * 任务类型组
     */
    @TableField("task_group")
    private String taskGroup;
    /**
     * 起点层
     */
    @TableField("start_floor")
    private Integer startFloor;
    /**
     * 终点层
     */
    @TableField("dest_floor")
    private Integer destFloor;
    /**
     * 创建时间
     */
    @TableField("create_time")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    /**
     * 更新时间
     */
    @TableField("update_time")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /**
     * A hand-written setter stops Lombok from generating its own, so it has to return this itself
     * to match the chained setters. The annotation gives Jackson the same date pattern when it
     * writes through this setter.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    public BusinessTaskEntity setCreateTime(Date createTime) {
        this.createTime = createTime;
        // Returning this lets calls such as setTaskNo(...).setCreateTime(...) compile.
        return this;
    }

    /**
     * Same shape as setCreateTime, and it must keep the chained return for the same reason.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    public BusinessTaskEntity setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
        return this;
    }
}
