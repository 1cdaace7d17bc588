/*
 * Lets CORS preflight requests and requests from the LAN reach any actuator endpoint. From outside
 * the LAN, only handlers whose bean is a non-sensitive MvcEndpoint pass; every other request gets
 * a 403 error.
 */
package cn.com.belrezo.ext.autoconfigure.actuate;

import cn.com.belrezo.ext.autoconfigure.core.utils.HttpRequestUtils;
import org.springframework.boot.actuate.endpoint.mvc.MvcEndpoint;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Opens the actuator endpoints to callers in the LAN; from outside only the endpoints that are
 * not sensitive answer, the others are refused with 403.
 */
public class CustomMvcEndpointSecurityInterceptor extends HandlerInterceptorAdapter {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Preflight requests pass before any check, so browsers can finish CORS negotiation from
        // anywhere.
        if (CorsUtils.isPreFlightRequest(request) || HttpRequestUtils.isLanRequest(request)) {
            return true;
        }
        // All three conditions must hold; a handler that is not a HandlerMethod, or whose bean is
        // not an MvcEndpoint, is refused like a sensitive one.
        if (handler instanceof HandlerMethod && ((HandlerMethod) handler).getBean() instanceof MvcEndpoint
                && !((MvcEndpoint) ((HandlerMethod) handler).getBean()).isSensitive()) {
            return true;
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access to this endpoint is allowed from the LAN only");
        // false stops the chain once the error has been sent.
        return false;
    }
}
