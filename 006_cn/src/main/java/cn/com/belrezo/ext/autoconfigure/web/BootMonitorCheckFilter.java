package cn.com.belrezo.ext.autoconfigure.web;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Answers {@code /monitor/check}, the health check of load balancers and Ribbon pings: 200 "OK"
 * while the server is in service, 503 before the warm-up marks it so and after shutdown begins.
 */
public class BootMonitorCheckFilter implements Filter {

    private static volatile boolean inService = false;

    public static void setInService(boolean inService) {
        BootMonitorCheckFilter.inService = inService;
    }

    public static boolean isInService() {
        return inService;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        HttpServletResponse resp = (HttpServletResponse) response;
        resp.setContentType("text/plain;charset=UTF-8");
        if (inService) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().write("OK");
        } else {
            resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            resp.getWriter().write("NOT IN SERVICE");
        }
    }

    @Override
    public void destroy() {
    }
}
