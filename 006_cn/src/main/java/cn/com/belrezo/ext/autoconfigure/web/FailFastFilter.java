/*
 * Servlet filter that throws RejectedExecutionException with a busy message for any request
 * running on a thread whose name starts with the fail-fast prefix; every other request continues
 * down the chain. Those threads belong to the overflow pool into which the container customizer
 * moves requests that waited too long, so such requests fail quickly instead of being served.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.belrezo.ext.autoconfigure.web.container.SpecifiedEmbeddedServletContainerCustomizer;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 被切换到HttpFailFastThread中执行的请求直接抛出异常，快速失败
 */
public class FailFastFilter implements Filter {

    public static final String SERVER_IS_BUSY_NOW = "server is busy now";

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        if (Thread.currentThread().getName().startsWith(SpecifiedEmbeddedServletContainerCustomizer.HTTP_FAIL_FAST_THREAD_NAME_PREFIX)) {
            throw new RejectedExecutionException(SERVER_IS_BUSY_NOW);
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }
}
