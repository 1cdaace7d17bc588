/*
 * Registers, for servlet web applications with Spring MVC on the classpath, a filter bound to
 * /csp/report that writes Content-Security-Policy report bodies to a dedicated logger. The outer
 * and nested configurations repeat the same conditions, and an absent internal-mode property
 * counts as false, so the filter is registered by default. The nested configuration builds the
 * FilterRegistrationBean; the filter reads the body and ends the request itself instead of passing
 * it on.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.duiba.boot.utils.RequestUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.WebMvcAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@AutoConfigureAfter({WebMvcAutoConfiguration.class})
@ConditionalOnClass(value = {Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class})
@ConditionalOnWebApplication
@ConditionalOnProperty(value="duiba.server.internal-mode", havingValue="false", matchIfMissing = true)
public class WebMvcCspReportAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(WebMvcCspReportAutoConfiguration.class);

    /**
     * csp report 的 filter 配置
     */
    @Configuration
    @ConditionalOnClass(value = {Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class})
    @ConditionalOnProperty(value="duiba.server.internal-mode", havingValue="false", matchIfMissing = true)
    @ConditionalOnWebApplication
    public static class CspReportFilterConfiguration {
        /**
         * 注册 csp report 的 Filter
         *
         * @return 映射到 /csp/report 的 CspReportFilter
         */
        @Bean
        public FilterRegistrationBean cspReportFilterConfigurer() {
            Filter filter = new CspReportFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<String>();
            //拦截端口
            urlPatterns.add("/csp/report");
            registrationBean.setUrlPatterns(urlPatterns);
            // Only direct REQUEST dispatches are filtered, so forwards, includes and error
            // dispatches to this path skip the filter.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // HIGHEST_PRECEDENCE + 10 puts this filter near the front of the chain, ahead of
            // filters with larger order values.
            registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 10);
            return registrationBean;
        }
    }

    /**
     * 将 csp report 的请求体输出到日志
     */
    public static class CspReportFilter implements Filter {

        /**
         * A named logger instead of the class logger, so logging configuration can send report
         * bodies to their own output.
         */
        private static final Logger cspReportLogger = LoggerFactory.getLogger("duibaCspReportLog");

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            // When INFO is off for the report logger the body is never read, yet the request still
            // ends here.
            if (cspReportLogger.isInfoEnabled()) {
                String uri = RequestUtils.getRequestPath(request);
                // Path and method are checked again even though the mapping already limits the
                // URL; a non-POST request ends here with nothing written.
                if (uri.equals("/csp/report") && request.getMethod().equalsIgnoreCase("POST")) {
                    // Reads the whole body into memory, decoding it with the platform default
                    // charset.
                    String json = IOUtils.toString(request.getInputStream());
                    cspReportLogger.info(json);
                }
            }
            // Returning without chain.doFilter ends processing, so no later filter or servlet sees
            // requests to /csp/report.
            return;
        }

        @Override
        public void destroy() {
        }
    }


}
