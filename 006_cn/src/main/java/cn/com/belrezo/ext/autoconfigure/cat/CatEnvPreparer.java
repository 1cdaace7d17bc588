/*
 * Copies spring.application.name into the cat.app.name system property once the Spring Boot
 * environment is ready; its other run-listener callbacks do nothing.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

public class CatEnvPreparer implements SpringApplicationRunListener {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(CatEnvPreparer.class);
    private org.springframework.boot.SpringApplication application;
    /**
     * Static, so the name is read once per JVM and not once per application.
     */
    private static volatile String appName;



    /**
     * Spring Boot creates run listeners through this (SpringApplication, String[]) constructor;
     * args are not kept.
     */
    public CatEnvPreparer(SpringApplication application, String[] args) {
        this.application = application;
    }

    public void started() {
    }

    public void starting() {
    }

    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {
        // A missing name leaves appName null and returns before the system property is set. A name
        // of only spaces passes the isEmpty check and is written, but stays blank, so a later call
        // reads it again.
        if (StringUtils.isBlank(appName)) {
            appName = environment.getProperty("spring.application.name");
            if (StringUtils.isEmpty(appName)) {
                logger.warn("you need to set property[spring.application.name] in bootstrap.properties");
                return;
            }
            System.setProperty("cat.app.name", appName);
        }
    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {
    }

    @Override
    public void finished(ConfigurableApplicationContext context, Throwable exception) {
    }


}
