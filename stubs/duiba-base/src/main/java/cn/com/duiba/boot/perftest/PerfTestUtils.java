// Stand-in for the maker's base library (cn.com.duiba): tells a perf-test request by its mark (parameter or cookie _duibaPerf=1, or header isPerfTestMode=true from a Feign call).
package cn.com.duiba.boot.perftest;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class PerfTestUtils {

    private static final String DUIBA_PERF = "_duibaPerf";

    private PerfTestUtils() {
    }

    public static boolean isPerfTestRequest(HttpServletRequest request) {
        if ("true".equals(request.getHeader("isPerfTestMode")) || "1".equals(request.getParameter(DUIBA_PERF))) {
            return true;
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (DUIBA_PERF.equals(c.getName()) && "1".equals(c.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }
}
