/*
 * Lists the task ids to cancel; the list starts empty rather than null.
 */
package com.brameto.moiiom.wcs.handler.manager.data.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class VoWmsCancelTask {
    /**
     * 取消任务号集合
     */
    private List<String> taskIds = new ArrayList<>();
}
