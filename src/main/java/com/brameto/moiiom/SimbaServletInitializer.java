/*
 * Lets a servlet container start the application from a WAR deployment, using SimbaApplication as
 * its source; this path does not run its main method.
 */
package com.brameto.moiiom;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class SimbaServletInitializer extends SpringBootServletInitializer {

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application.sources(SimbaApplication.class);
	}

}
