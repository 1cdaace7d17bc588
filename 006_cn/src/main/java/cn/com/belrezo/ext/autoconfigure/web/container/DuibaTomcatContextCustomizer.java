/*
 * Tomcat context customizer whose customize hook leaves the context unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import org.apache.catalina.Context;
import org.springframework.boot.context.embedded.tomcat.TomcatContextCustomizer;

public class DuibaTomcatContextCustomizer implements TomcatContextCustomizer {

    @Override
    public void customize(Context context) {
    }

}
