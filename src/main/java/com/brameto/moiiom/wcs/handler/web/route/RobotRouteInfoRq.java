/*
 * Wraps a concurrent map of route details, keyed by string, for one route request.
 */
package com.brameto.moiiom.wcs.handler.web.route;

import lombok.Data;
import org.jboss.netty.util.internal.ConcurrentHashMap;

@Data
public class RobotRouteInfoRq {

    private ConcurrentHashMap<String, RobotRouteInfoDetails> taskList = new ConcurrentHashMap<>();
}
