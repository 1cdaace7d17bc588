// Stand-in for the service platform's sign-in token maker: Base64 of the context's session id and the time (not a signed token).
package com.drarenor.gateway.service.permission.util;

import com.drarenor.gateway.service.permission.DWSecurityContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DWSecurityTokenUtil {

    public static String generateSecurityToken(DWSecurityContext securityContext) throws Exception {
        if (securityContext == null) {
            throw new Exception("no security context");
        }
        String token = securityContext.getSessionId() + ":" + System.currentTimeMillis();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }
}
