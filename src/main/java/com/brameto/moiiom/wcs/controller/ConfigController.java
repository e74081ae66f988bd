/*
 * Accepts a configuration change as a JSON body bound to VoConfigChange, logs it and hands it to
 * BasicConfigManager, whose AjaxResult becomes the response. Validating and applying the change
 * happen in the manager, not here.
 */
package com.brameto.moiiom.wcs.controller;

import com.brameto.moiiom.common.core.controller.BaseController;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.common.utils.sql.core.domain.AjaxResult;
import com.brameto.moiiom.wcs.handler.manager.BasicConfigManager;
import com.brameto.moiiom.wcs.handler.manager.data.vo.VoConfigChange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Title: Config Observer </p>
 * <p>Description: Config Observer</p>
 *
 */
@RestController
@RequestMapping("/business/config")
public class ConfigController extends BaseController {
    /**
     * Used by changeConfig to trace each incoming change request.
     */
    private static final Logger log = LoggerFactory.getLogger(ConfigController.class);

    /**
     * <li>Change configuration</li>
     */
    @PostMapping("/changeConfig")
    public AjaxResult changeConfig(@RequestBody VoConfigChange voConfigChange) {
        // 0. 获取请求体
        log.info("[BusinessController] Change Config! [voConfigChange:{}]", voConfigChange);
        // The body is logged before delegating, so a request is recorded whatever the manager then
        // does with it.
        BasicConfigManager basicConfigManager = SpringUtils.getBean(BasicConfigManager.class);
        return basicConfigManager.changeConfig(voConfigChange);
    }
}
