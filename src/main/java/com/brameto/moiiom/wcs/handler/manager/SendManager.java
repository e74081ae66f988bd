/*
 * Spring component that holds only a logger and declares no behaviour.
 */
package com.brameto.moiiom.wcs.handler.manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SendManager {
    private static final Logger log = LoggerFactory.getLogger(SendManager.class);


}
