/*
 * Carries a new task's number, pallet, nodes, type and priority inside the AjaxResult it extends;
 * equality ignores inherited fields.
 */
package com.brameto.moiiom.wcs.handler.manager.bean.vo;

import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class VoNewTaskInfo extends AjaxResult {

    private String taskNo;

    private String palletCode;

    private String startNode;

    private String destNode;

    private int taskType;

    private int priority;

}
