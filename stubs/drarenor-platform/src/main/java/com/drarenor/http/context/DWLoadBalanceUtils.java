// Stand-in for the service platform's load-balance switch: a per-thread flag carried in and out of an HttpContext.
package com.drarenor.http.context;

import org.apache.http.protocol.HttpContext;

public class DWLoadBalanceUtils {

    private static final String ATTRIBUTE = DWLoadBalanceUtils.class.getName() + ".loadBalance";
    private static final ThreadLocal<Boolean> LOAD_BALANCE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void setLoadBalanceFlag(boolean loadBalance) {
        LOAD_BALANCE.set(loadBalance);
    }

    public static void storeSetting(HttpContext httpContext) {
        httpContext.setAttribute(ATTRIBUTE, LOAD_BALANCE.get());
    }

    public static void restoreSetting(HttpContext httpContext) {
        Object value = httpContext.getAttribute(ATTRIBUTE);
        LOAD_BALANCE.set(Boolean.TRUE.equals(value));
    }
}
