/*
 * Boots the Spring application with JDBC DataSource auto-configuration excluded, naming beans by
 * their full class names, then prints a startup banner to standard output and to the log. The
 * banner is built only after run returns.
 */
package com.brameto.moiiom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
public class SimbaApplication {

	private static final Logger log = LoggerFactory.getLogger(SimbaApplication.class);

	public static void main(String[] args){
        // bean names are the fully qualified class names
        new SpringApplicationBuilder(SimbaApplication.class).beanNameGenerator(new AnnotationBeanNameGenerator() {
            // The default generator uses the short class name, so two components with the same
            // simple name in different packages would clash; this override applies only to beans
            // with no explicit name.
            protected String buildDefaultBeanName(BeanDefinition definition, BeanDefinitionRegistry registry) {
                return definition.getBeanClassName();
            }
        }).run(args);

        // Reached only once the context has started; if startup fails, run throws and no banner is
        // printed.
        StringBuilder print = new StringBuilder();
        print.append(" \n");
        print.append("(♥◠‿◠)ﾉﾞ Simba Task manager Started successfully  ლ(´ڡ`ლ)ﾞ  \n");
        print.append(" \n");
        System.out.println(print);
        log.info(print.toString());
	}
}
