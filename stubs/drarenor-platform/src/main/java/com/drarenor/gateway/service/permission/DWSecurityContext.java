// Stand-in for the service platform's sign-in context: one context per thread, named by a random session id.
package com.drarenor.gateway.service.permission;

import java.util.UUID;

public class DWSecurityContext {

    private static final ThreadLocal<DWSecurityContext> CONTEXT = ThreadLocal.withInitial(DWSecurityContext::new);

    private final String sessionId = UUID.randomUUID().toString();

    public static DWSecurityContext getSecurityContext() {
        return CONTEXT.get();
    }

    public String getSessionId() {
        return sessionId;
    }
}
