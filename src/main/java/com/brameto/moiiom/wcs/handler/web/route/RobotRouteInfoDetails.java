/*
 * Holds one robot's route entry for a task: the assigned and original robot, request type, group,
 * start and destination nodes, load state, remaining distance and task number.
 */
package com.brameto.moiiom.wcs.handler.web.route;

import lombok.Data;

@Data
public class RobotRouteInfoDetails {


    /**
     * 任务机器人
     */
    private String robotName;

    /**
     * 任务原始机器人
     */
    private String sourceRobotName;


    /**
     * 请求类型
     */
    private String req;

    /**
     * 分组名
     */
    private String groupName="group-1";

    /**
     * 起始点
     */
    private String startNode;

    /**
     * 终点
     */
    private String destNode;

    /**
     * 是否载货
     */
    private boolean hasPacket=false;

    /**
     * 当前剩余路程
     */
    private long routeDist=-1L;

    /**
     * 对应任务号
     */
    private String taskNo;
}
