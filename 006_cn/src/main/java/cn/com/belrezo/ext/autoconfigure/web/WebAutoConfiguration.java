/*
 * Adds servlet filters, container customizers, a Spring MVC registration and a Feign interceptor
 * to web applications. The duiba.server.internal-mode property chooses between two request
 * filters. Each container customizer is created only when its server class is on the classpath.
 * All filters are registered through one helper that sets the URL pattern, order and dispatcher
 * type; lower order values run earlier, so the health check comes first.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.CustomRequestInterceptor;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.DuibaFeignProperties;
import cn.com.belrezo.ext.autoconfigure.core.DuibaServerProperties;
import cn.com.belrezo.ext.autoconfigure.web.container.JettyCustomizer;
import cn.com.belrezo.ext.autoconfigure.web.container.TomcatCustomizer;
import cn.com.belrezo.ext.autoconfigure.web.container.UndertowCustomizer;
import cn.com.belrezo.ext.autoconfigure.web.mvc.CustomWebMvcRegistrations;
import cn.com.belrezo.ext.autoconfigure.xss.XssFilter;
import feign.RequestInterceptor;
import io.undertow.Undertow;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.server.Server;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import java.util.EnumSet;

/**
 * The web side of every service: {@code /monitor/check}, the XSS filter (public services), the
 * fail-fast filter (internal services), the servlet container customizers, the RPC request
 * mapping of {@code @AdvancedFeignClient} controllers and the RPC headers of Feign calls.
 */
@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties({DuibaServerProperties.class, DuibaFeignProperties.class})
public class WebAutoConfiguration {

    @Bean
    public FilterRegistrationBean bootMonitorCheckFilterConfigurer() {
        // BootMonitorCheckFilter writes the response without calling the chain, so requests to
        // this path never reach later filters or controllers.
        return filter(new BootMonitorCheckFilter(), "/monitor/check", Ordered.HIGHEST_PRECEDENCE);
    }

    // Registered when internal-mode is false or unset. For any value other than true or false,
    // neither this filter nor the fail-fast filter is registered.
    @Bean
    @ConditionalOnProperty(value = "duiba.server.internal-mode", havingValue = "false", matchIfMissing = true)
    public FilterRegistrationBean xssFilterConfigurer() {
        return filter(new XssFilter(), "/*", Ordered.HIGHEST_PRECEDENCE + 20);
    }

    // Registered only when internal-mode is exactly true.
    @Bean
    @ConditionalOnProperty(value = "duiba.server.internal-mode", havingValue = "true")
    public FilterRegistrationBean failFastFilterConfigurer() {
        return filter(new FailFastFilter(), "/*", Ordered.HIGHEST_PRECEDENCE + 2);
    }

    @Bean
    public CustomWebMvcRegistrations customWebMvcRegistrations() {
        return new CustomWebMvcRegistrations();
    }

    // Created only when Feign's RequestInterceptor is on the classpath.
    @Bean
    @ConditionalOnClass(RequestInterceptor.class)
    public CustomRequestInterceptor customRequestInterceptor(DuibaFeignProperties duibaFeignProperties) {
        return new CustomRequestInterceptor(duibaFeignProperties);
    }

    // Each container customizer requires its container's main class, so a customizer exists only
    // for containers present on the classpath.
    @Bean
    @ConditionalOnClass(Tomcat.class)
    public TomcatCustomizer tomcatCustomizer(DuibaServerProperties duibaServerProperties) {
        return new TomcatCustomizer(duibaServerProperties);
    }

    @Bean
    @ConditionalOnClass(Undertow.class)
    public UndertowCustomizer undertowCustomizer(DuibaServerProperties duibaServerProperties) {
        return new UndertowCustomizer(duibaServerProperties);
    }

    @Bean
    @ConditionalOnClass(Server.class)
    public JettyCustomizer jettyCustomizer() {
        return new JettyCustomizer();
    }

    // Each filter is limited to REQUEST dispatches, so forwarded, included and error dispatches do
    // not pass through it again.
    private static FilterRegistrationBean filter(Filter filter, String urlPattern, int order) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean(filter);
        registrationBean.addUrlPatterns(urlPattern);
        registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
        registrationBean.setOrder(order);
        return registrationBean;
    }
}
