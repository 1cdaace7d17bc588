package cn.com.belrezo.ext.autoconfigure.core.utils;

import cn.com.duiba.wolf.perf.timeprofile.RequestTool;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers.
 */
public final class HttpRequestUtils {

    private HttpRequestUtils() {
    }

    /** Whether the caller (proxies considered) has a LAN or loopback address. */
    public static boolean isLanRequest(HttpServletRequest request) {
        String ip = RequestTool.getIpAddr(request);
        return ip != null && NetUtils.isLanIp(ip);
    }
}
