/*
 * Replaces the actuator endpoint handler mapping's security interceptor with a
 * CustomMvcEndpointSecurityInterceptor, applied in the management context at lowest precedence.
 */
package cn.com.belrezo.ext.autoconfigure.actuate;

import org.springframework.boot.actuate.autoconfigure.ManagementContextConfiguration;
import org.springframework.boot.actuate.endpoint.mvc.EndpointHandlerMapping;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@ManagementContextConfiguration
@Order(Ordered.LOWEST_PRECEDENCE)
public class SecurityEndpointWebMvcManagementContextConfiguration {

    /**
     * Constructor injection makes the swap happen as soon as Spring creates this configuration.
     */
    public SecurityEndpointWebMvcManagementContextConfiguration(EndpointHandlerMapping endpointHandlerMapping) {
        endpointHandlerMapping.setSecurityInterceptor(new CustomMvcEndpointSecurityInterceptor());
    }

}
