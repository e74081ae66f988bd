/*
 * Mutable snapshot of one robot's live state: position, task, motion, tray, battery and
 * maintenance values, plus route lists. Lombok generates accessors, equals and hashCode over all
 * of these fields.
 */
package com.brameto.moiiom.wcs.handler.manager.bean;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 机器人实时状态信息对象
 */
@Data
public class RobotInfo {

    /**
     * 机器人名称
     */
    private String robotName;
    /**
     * 当前位置信息地图点
     */
    private String robotPosition;
    /**
     * 归位地图点
     */
    private String homingPosition;

    /**
     * 任务编号
     */
    private String robotTaskNo;
    /**
     *     RGV移动状态
     *     0、停止状态 
     *     1、前进 
     *     2、后退 
     *     3 送货前-运动到取货 
     */
    private Integer rgvDevStatus;

    /**
     * 状态值
     */
    private String robotStatus;

    /**
     * 机器人当前楼层
     */
    private Integer robotLayer;

    /**
     * 机器人上次心跳时间
     */
    private long robotBeatTime=0L;

    /**
     * 机器人当前电池电量（ 0~100）
     */
    private Integer batteryLevel;

    /**
     * 机器人状态修改时间
     */
    private long stateTime;
    /**
     * 空闲时间=当前时间-上一次结束时间，返回数据为状态修改时间+空闲时间
     */
    private String idleTime;
    /**
     * 是否包含料箱
     */
    private boolean hasPacket;
    /**
     * 托盘方向
     */
    private Integer direction;
    /**
     * 预约状态 0：没有预约 1：已预约
     */
    private Integer reserveStatus;

    /**
     * rgv托盘状态 -1：初始化 0停止碰撞 1减速碰撞 2完全碰撞 3减速区完全碰撞 4完全释放
     */
    private Integer trayStatus;


    /**
     * 带货状态，返回给服务端的机器人状态
     */
    private Integer hasPallet;

    /**
     * 是否维修状态
     */
    private boolean maintenance=true;

    /**
     * 机器人所在组
     */
    private String robotGroup;


    /**
     * The route lists start empty rather than null, so callers can add to them without a null
     * check.
     */
    private List<String> currRoutes = new ArrayList<>();

    /**
     * 当前任务给RGV推送的路径点
     */
    private List<String> retainNodes=new ArrayList<>();


    /**
     * 已经经过的地图点
     */
    private List<String> passedNodes=new ArrayList<>();


    private List<String> avoidNodes=new ArrayList<>();



    /**
     * Only name, position and homing point come from the caller; the rest get defaults. Task
     * number is "none" and rgvDevStatus is -1, which is outside the documented move states 0 to 3.
     * trayStatus is -1, the documented initialization value, battery is 0, group is empty and
     * hasPallet is 5. The field initializers also leave maintenance true and the heartbeat time 0.
     */
    public RobotInfo(String robotName,String robotPosition,String homingPosition){
        this.robotName=robotName;
        this.robotPosition=robotPosition;
        this.homingPosition=homingPosition;
        this.robotTaskNo="none";
        this.rgvDevStatus=-1;
        this.batteryLevel=0;
        this.robotGroup="";
        this.trayStatus=-1;
        this.hasPallet= 5;
    }



}
