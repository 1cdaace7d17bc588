// Stand-in for the service platform's application Spring context lookup: the context SpringContextUtils holds.
package com.drarenor.app.common;

import com.drarenor.app.module.spring.SpringContextUtils;

import org.springframework.context.ApplicationContext;

public class DWApplicationSpringUtils {

    public static ApplicationContext getContext() {
        return SpringContextUtils.getContext();
    }
}
