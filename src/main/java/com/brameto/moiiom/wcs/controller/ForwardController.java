/*
 * Relays POST bodies unchanged to outbound client beans and returns their JSONObject replies
 * directly, without wrapping them in AjaxResult. One endpoint forwards to RequestToWms and five
 * forward to RequestToShuttle. Each bean is looked up through SpringUtils when a request arrives.
 */
package com.brameto.moiiom.wcs.controller;

import com.alibaba.fastjson2.JSONObject;
import com.brameto.moiiom.common.core.controller.BaseController;
import com.brameto.moiiom.common.utils.spring.SpringUtils;
import com.brameto.moiiom.wcs.handler.web.RequestToShuttle;
import com.brameto.moiiom.wcs.handler.web.RequestToWms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Title: Forward Controller</p>
 */
@RestController
@RequestMapping("/business/")
public class ForwardController extends BaseController {


    private static final Logger log = LoggerFactory.getLogger(ForwardController.class);

    /**
     * Spring joins this path to the class-level /business/ prefix, so the full route is
     * /business/xh/wcs/locStatus/all.
     */
    @PostMapping("/xh/wcs/locStatus/all")
    public JSONObject forwardLocStatus(@RequestBody JSONObject reqBody) {
        // Whatever JSONObject the WMS client returns becomes the HTTP reply as received.
        RequestToWms wmsController = SpringUtils.getBean(RequestToWms.class);
        JSONObject response = wmsController.forwardLocStatus(reqBody);
        return response;
    }

    @PostMapping("/shuttle/route/nodeStatus")
    public JSONObject nodeStatus(@RequestBody JSONObject reqBody) {
        // Each shuttle endpoint follows the same shape: the path segment after /business/shuttle/
        // selects the matching forward method on RequestToShuttle.
        RequestToShuttle shuttleController = SpringUtils.getBean(RequestToShuttle.class);
        JSONObject response = shuttleController.forwardNodeStatus(reqBody);
        return response;
    }

    @PostMapping("/shuttle/route/blockOrLockNode")
    public JSONObject blockOrLockNode(@RequestBody JSONObject reqBody) {
        RequestToShuttle shuttleController = SpringUtils.getBean(RequestToShuttle.class);
        // Block and lock requests are passed through with no checks here, so checking them is left
        // to the receiving client.
        JSONObject response = shuttleController.forwardBlockOrLockNode(reqBody);
        return response;
    }

    @PostMapping("/shuttle/robot/lifterStatus")
    public JSONObject forwardLifterStatus(@RequestBody JSONObject reqBody) {
        RequestToShuttle shuttleController = SpringUtils.getBean(RequestToShuttle.class);
        JSONObject response = shuttleController.forwardLifterStatus(reqBody);
        return response;
    }

    @PostMapping("/shuttle/robot/takenAction")
    public JSONObject forwardTakenAction(@RequestBody JSONObject reqBody) {
        RequestToShuttle shuttleController = SpringUtils.getBean(RequestToShuttle.class);
        // The taken-action body is forwarded whole, and the shuttle's reply goes back unchanged.
        JSONObject response = shuttleController.forwardTakenAction(reqBody);
        return response;
    }

    @PostMapping("/shuttle/robot/relocateRobot")
    public JSONObject forwardRelocateRobot(@RequestBody JSONObject reqBody) {
        RequestToShuttle shuttleController = SpringUtils.getBean(RequestToShuttle.class);
        // Relocation follows the same pass-through, so changes to the request format need only the
        // client and the caller.
        JSONObject response = shuttleController.forwardRelocateRobot(reqBody);
        return response;
    }


}
