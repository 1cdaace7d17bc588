/*
 * Spring Boot auto-configuration that turns on access logging in a servlet web application when
 * logback is present and /logback/access-logback.xml exists. The nested configuration registers an
 * AccessLogFilter for every URL and can tune it from /accesslog_filter.properties. The outer
 * configuration supplies a listener that loads the access logback XML into the running logger
 * context after the application context refreshes.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.DispatcherType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ClassPathResource;

@Configuration
@ConditionalOnClass({LoggerContext.class})
@ConditionalOnResource(resources = {"/logback/access-logback.xml"})
@ConditionalOnWebApplication
public class AccessLogAutoConfiguration {
    private static Logger LOG = LoggerFactory.getLogger(AccessLogAutoConfiguration.class);

    // Repeats the outer conditions, so the filter bean appears only under the same classpath,
    // resource and web checks.
    @Configuration
    @ConditionalOnClass({LoggerContext.class})
    @ConditionalOnResource(resources = {"/logback/access-logback.xml"})
    @ConditionalOnWebApplication
    public static class AccessLogHttpFilterConfiguration {
        @Bean
        public FilterRegistrationBean acesslogHttpFilterConfigurer() {
            AccessLogFilter filter = new AccessLogFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);

            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/*");

            registrationBean.setUrlPatterns(urlPatterns);
            // Forwarded, included and error dispatches of a request do not pass through the
            // filter.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // Lower order values run earlier among the registered filters.
            registrationBean.setOrder(100);

            // 如果类路径下存在 accesslog_filter.properties，则加载其中的配置
            try {
                // A missing file makes getInputStream throw, and the catch swallows it. The filter
                // then keeps its defaults: black mode, with no hosts or paths.
                Properties properties = new Properties();
                properties.load(new ClassPathResource("/accesslog_filter.properties").getInputStream());
                if (!properties.isEmpty()) {
                    filter.loadConfig(properties);
                    LOG.info("load accesslog_filter.properties success");
                }
            } catch (Exception e) {
                // ignored
            }

            return registrationBean;
        }
    }

    @Bean
    public ApplicationListener accesslogLogbackConfig() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            // ContextRefreshedEvent can arrive more than once, so this flag limits configuring to
            // the first event. The flag is cleared even when configuring fails, so a failure is
            // never retried.
            private boolean flag = true;

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                // 容器刷新后只加载一次 access-logback 配置
                if (flag) {
                    try {
                        // The cast assumes logback is the SLF4J backend; otherwise it throws and
                        // the error is only logged.
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        JoranConfigurator configurator = new JoranConfigurator();
                        configurator.setContext(loggerContext);
                        configurator.doConfigure(new ClassPathResource("/logback/access-logback.xml").getInputStream());
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                    flag = false;
                }
            }
        };
    }
}
