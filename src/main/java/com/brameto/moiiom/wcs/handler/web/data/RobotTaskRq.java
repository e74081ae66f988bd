/*
 * Lombok data holder for a robot task request, carrying robot, task and node names.
 */
package com.brameto.moiiom.wcs.handler.web.data;

import lombok.Data;

@Data
public class RobotTaskRq {
    private String robotName; // 小车名称
    private String taskNo;
    private int taskType;
    private String actionNodeName;
    private String startNode;
    private String taskDesc;
    private String retActionNodeName;
    /**
     * Starts empty rather than null, even when only the constructor below has run.
     */
    private String msg = "";

    public RobotTaskRq(String actionNodeName, String startNode) {
        this.actionNodeName = actionNodeName;
        this.startNode = startNode;
    }

}
