/*
 * Carries one basic configuration key paired with its value; Lombok's @Data generates the
 * accessors.
 */
package com.brameto.moiiom.wcs.handler.manager.data.vo;

import lombok.Data;

@Data
public class VoConfigChange {
    /**
     * 基础的配置关键字
     */
    private String basicKey;
    /**
     * 配置值
     */
    private String basicValue;
}
