// Stand-in for the maker's base library (cn.com.duiba): the caller's address of a request, proxies considered.
package cn.com.duiba.wolf.perf.timeprofile;

import javax.servlet.http.HttpServletRequest;

public final class RequestTool {

    private RequestTool() {
    }

    /** The first address of X-Forwarded-For, else X-Real-IP, else the remote address. */
    public static String getIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
            return ip.split(",")[0].trim();
        }
        ip = request.getHeader("X-Real-IP");
        if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
            return ip;
        }
        return request.getRemoteAddr();
    }
}
