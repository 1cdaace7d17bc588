/*
 * Holds the main Spring ApplicationContext in a static volatile field set by
 * InitServerAutoConfiguration, so code outside the container can fetch it; null until then.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import org.springframework.context.ApplicationContext;

public class MainApplicationContextHolder {
    private static volatile ApplicationContext applicationContext;


    public static void setApplicationContext(ApplicationContext applicationContext) {
        MainApplicationContextHolder.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
