package com.brameto.moiiom.wcs.handler.web.data;

import java.util.List;

import lombok.Data;

/**
 * 随行车上报数据
 */
@Data
public class RobotInfoRq {
    private String robotName;  // 小车名称
    private String currNode; // 小车当前位置
    private boolean hasPacket; // 是否携带货物
    private String taskNo;  // 当前执行任务号
    private Integer batteryLevel; // 电池电量
    private Integer rgvDevStatus; // 设备状态
    private String currStatus; // 当前状态
    private long stateTime; // 状态时间

    private String idleTime; // 空闲时间
    private Integer direction; // 方向
    private Integer reserveStatus; // 预约状态
    private Integer trayStatus; // 托盘状态
    private Integer hasPallet; // 是否有货物

    private List<String> currRoutes; // 当前所在路径
    private List<String> retainNodes; // 后续留有的网点
    private List<String> passedNodes; // 已经过的网点
    private List<String> avoidNodes; // 避让网点

}
