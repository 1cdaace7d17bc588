/*
 * Servlet filter that writes one JSON access-log line per GET or POST request after the rest of
 * the chain has run. Before the chain, it turns verified tck_ parameters into _coll_ cookies.
 * Afterwards, it skips perf-marked requests, excluded hosts and blacklisted paths, then gathers
 * URL, status, timing, identity, cookies and client details. Application code on the request
 * thread can enrich the entry through the static ThreadLocals and put* helpers, but only before
 * the chain returns, because doFilter clears them in its finally block.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import cn.com.duiba.wolf.perf.timeprofile.RequestTool;
import cn.com.duiba.wolf.utils.SecurityUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.NetUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

public class AccessLogFilter implements Filter {

    /**
     * Per-request values set by downstream code on the request thread; processAccessLog reads
     * them, and every doFilter removes them.
     */
    public static ThreadLocal<Long> AppId = new ThreadLocal<Long>();
    public static ThreadLocal<Long> ConsumerId = new ThreadLocal<Long>();
    public static ThreadLocal<Map<String, String>> LogCookie = new ThreadLocal<Map<String, String>>();
    public static ThreadLocal<Map<String, Object>> EX = new ThreadLocal<Map<String, Object>>();
    /**
     * Of these overrides, only the OW_HOST key is read. It replaces the Host header for host
     * filtering and url_host, while cookie domains still use the raw header.
     */
    public static ThreadLocal<Map<String, String>> OverWrite = new ThreadLocal<Map<String, String>>();

    public static final String OW_HOST = "host";

    public static final String ModeBlack = "black";
    public static final String ModeWhite = "white";
    /**
     * In black mode, hosts in inhosts are not logged; in white mode, only hosts in inhosts are.
     * Any other mode value disables host filtering.
     */
    private String mode = ModeBlack;
    private Set<String> inhosts = new HashSet<String>();
    /**
     * 黑名单(全匹配)
     */
    private Set<String> blackPaths = new HashSet<String>();
    /**
     * 黑名单(pattern)
     */
    private Set<String> blackUriPatterns = new HashSet<String>();

    private AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * 这个方法是提供给外部进行AccessLogFilter参数扩展的一种方式, see AccessLogAutoConfiguration#acesslogHttpFilterConfigurer
     */
    protected void loadConfig(Properties properties) {
        // 设置黑名单和白名单
        mode = properties.getProperty("accesslog.mode", ModeBlack);

        // Values are split on commas without trimming each entry, so "a.com, b.com" keeps " b.com"
        // with its space. Hosts replace the previous set, while paths are added to the existing
        // sets.
        String hoststring = properties.getProperty("accesslog.hosts");
        if (hoststring != null) {
            List<String> hosts = Arrays.asList(hoststring.trim().split(","));
            if (hosts != null && !hosts.isEmpty()) {
                inhosts = new HashSet<String>(hosts);
            }
        }

        String blackpaths = properties.getProperty("accesslog.blackpaths");
        if (blackpaths != null) {
            List<String> paths = Arrays.asList(blackpaths.trim().split(","));
            if (paths != null && !paths.isEmpty()) {
                for (String path : paths) {
                    if (path != null && !path.contains("*")) {
                        blackPaths.add(path);
                    } else if (path != null && path.contains("*")) {
                        blackUriPatterns.add(path);
                    }
                }
            }
        }
    }

    /**
     * An OW_HOST override on this thread wins over the Host header; the result is null when
     * neither exists.
     */
    private String getHost(HttpServletRequest req) {
        if (OverWrite.get() != null) {
            String host = OverWrite.get().get(OW_HOST);
            if (host != null) {
                return host;
            }
        }

        return req.getHeader("host");
    }

    private boolean needLog(HttpServletRequest req) {
        String host = getHost(req);
        if (ModeBlack.equals(mode)) {
            if (inhosts.contains(host)) {
                return false;
            }
        } else if (ModeWhite.equals(mode)) {
            if (!inhosts.contains(host)) {
                return false;
            }
        }
        String path = clearRequestURI(req.getRequestURI());
        if (blackPaths.contains(path)) {
            return false;
        }

        for (String pattern : blackUriPatterns) {
            if (pathMatcher.match(pattern, path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * These entries are merged last in processAccessLog, so they override _coll_ values with the
     * same key.
     */
    public static void putLogCookie(String key, String value) {
        Map<String, String> map = LogCookie.get();
        if (map == null) {
            map = new HashMap<String, String>();
            LogCookie.set(map);
        }
        map.put(key, value);
    }

    /**
     * The map is created lazily on first use per thread and is logged as the nested ex object.
     */
    public static void putExPair(String key, Object value) {
        Map<String, Object> ex = EX.get();
        if (ex == null) {
            ex = new HashMap<String, Object>();
            EX.set(ex);
        }
        ex.put(key, value);
    }

    public static void putOverWritePair(String key, String value) {
        Map<String, String> map = OverWrite.get();
        if (map == null) {
            map = new HashMap<String, String>();
            OverWrite.set(map);
        }
        map.put(key, value);
    }

    private static Logger AccessLog = LoggerFactory.getLogger("duiba_access_log");
    private static Logger log = LoggerFactory.getLogger(AccessLogFilter.class);
    private static final String DUIBA_PERF = "_duibaPerf";

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        Long startTime = System.currentTimeMillis();

        // Shared between addCookieIfNeed and processAccessLog, so cookies set during this request
        // are logged although the browser has not sent them back yet.
        Map<String, String> collCookie = new HashMap<String, String>();

        try {
            try {
                // Runs before the chain, while the response can still take cookies. A failure is
                // logged without its exception and does not block the request.
                addCookieIfNeed((HttpServletRequest) servletRequest,
                        (HttpServletResponse) servletResponse, collCookie);
            } catch (Exception e) {
                log.error("addCookieIfNeed error");
            }
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // Runs even when the chain throws. Logging failures are caught here, so they cannot
            // replace the chain's exception.
            try {
                HttpServletRequest req = (HttpServletRequest) servletRequest;

                boolean isPerfUrl = false;

                // A DUIBA_PERF parameter or cookie equal to "1" marks a perf call and suppresses
                // logging.
                String _duibaPerf = req.getParameter(DUIBA_PERF);
                if (_duibaPerf != null && "1".equals(_duibaPerf)) {
                    isPerfUrl = true;
                }
                if (!isPerfUrl) {
                    Cookie cookies[] = req.getCookies();
                    if (cookies != null) {
                        for (Cookie c : cookies) {
                            if (DUIBA_PERF.equals(c.getName()) && "1".equals(c.getValue())) {
                                isPerfUrl = true;
                                break;
                            }
                        }
                    }
                }

                if (!isPerfUrl && needLog(req)) {
                    processAccessLog(req, (HttpServletResponse) servletResponse, startTime, collCookie);
                }
            } catch (Exception e) {
                log.error("AccessLogFilter process error, message=" + e.getMessage());
            }

            // 删除需要记录的信息
            AppId.remove();
            ConsumerId.remove();
            LogCookie.remove();
            EX.remove();
            OverWrite.remove();
        }
    }

    /**
     * For a parameter named tck_src_ab12, the key splits into tck, src and ab12. If MD5.md5("src")
     * ends with "ab12", the parameter value becomes cookie _coll_src on path / and is recorded in
     * collCookie. Names containing _ give more than three parts and are ignored. An MD5 failure
     * returns early, skipping the remaining parameters.
     */
    private void addCookieIfNeed(HttpServletRequest req, HttpServletResponse resp, Map<String, String> collCookie) {
        Map<String, String[]> params = req.getParameterMap();

        String host = req.getHeader("host");
        // Null for hosts outside the listed domains, which leaves the cookie host-only.
        String cookieHost = getCookieHost(host);

        for (String key : params.keySet()) {
            if (key.startsWith("tck_")) {
                String[] v = key.split("_");
                if (v.length == 3) {
                    String verify = null;
                    try {
                        verify = MD5.md5(v[1]);
                    } catch (Exception e) {
                        return;
                    }
                    if (verify.endsWith(v[2])) {
                        String name = v[1];
                        String value = req.getParameter(key);

                        String cookiekey = "_coll_" + name;
                        collCookie.put(cookiekey, value);

                        Cookie cookie = new Cookie(cookiekey, value);
                        if (cookieHost != null) {
                            cookie.setDomain(cookieHost);
                        }
                        cookie.setPath("/");
                        try {
                            resp.addCookie(cookie);
                        } catch (Exception e) {
                            log.error("addCookie error,cookieKey=" + cookiekey + ",value=" + value, e);
                        }
                    }

                }
            }
        }
    }

    private void processAccessLog(HttpServletRequest req, HttpServletResponse resp, long startTime, Map<String, String> collCookie) throws Exception {

        // Methods other than GET and POST, compared case-insensitively, are never logged.
        if (!"get".equalsIgnoreCase(req.getMethod()) && !"post".equalsIgnoreCase(req.getMethod())) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("url_host", getHost(req));
        map.put("url_path", clearRequestURI(req.getRequestURI()));
        map.put("url_query", req.getQueryString());
        map.put("http_method", req.getMethod());
        map.put("rc", resp.getStatus());
        // rc is read after the chain, so it is the final status; rt is the milliseconds elapsed
        // since doFilter started.
        map.put("rt", System.currentTimeMillis() - startTime);

        map.put("mip", NetUtils.getLocalIp());

        if (EX.get() != null) {
            map.put("ex", EX.get());
        }

        // A non-blank callback parameter makes the entry record http_method as POST whatever the
        // real method.
        String callback = req.getParameter("callback");
        if (callback != null && !"".equals(callback.trim())) {
            map.put("http_method", "POST");
        }

        Cookie[] cookies = req.getCookies();
        Map<String, Cookie> cookieMap = new HashMap<String, Cookie>();

        if (cookies != null) {
            for (Cookie c : cookies) {
                cookieMap.put(c.getName(), c);
            }
        }

        // Ids set by application code take priority; the _ac cookie only fills whichever id is
        // still missing.
        Long consumerId = null;
        if (ConsumerId.get() != null) {
            consumerId = ConsumerId.get();
            map.put("consumer_id", consumerId);
        }
        Long appId = null;
        if (AppId.get() != null) {
            appId = AppId.get();
            map.put("app_id", appId);
        }

        // _ac is read as Base64-encoded UTF-8 JSON with aid and cid fields. A missing field puts
        // null, and a decode or parse failure only logs a warning.
        Cookie _ac = cookieMap.get("_ac");
        if (_ac != null && (consumerId == null || appId == null)) {
            try {
                String json = new String(SecurityUtils.decodeBase64(_ac.getValue()), Charsets.UTF_8);

                if (json != null) {
                    JSONObject object = JSONObject.parseObject(json);

                    if (appId == null) {
                        map.put("app_id", object.getLong("aid"));
                    }
                    if (consumerId == null) {
                        map.put("consumer_id", object.getLong("cid"));
                    }
                }
            } catch (Exception e) {
                log.warn("_ac decode fail , _ac= " + _ac.getValue());
            }
        }

        // Cookies already carrying the _coll_ prefix are copied in, overriding same-named values
        // added before the chain.
        for (String key : cookieMap.keySet()) {
            if (key.startsWith("_coll_")) {
                collCookie.put(key, cookieMap.get(key).getValue());
            }
        }

        Map<String, String[]> params = req.getParameterMap();

        String host = req.getHeader("host");
        String cookieHost = getCookieHost(host);

        // Repeats the tck_ handling of addCookieIfNeed after the chain, adding the same cookies to
        // the response again. Here an MD5.md5 exception propagates to doFilter's catch, and no
        // entry is written.
        for (String key : params.keySet()) {
            if (key.startsWith("tck_")) {
                String[] v = key.split("_");
                if (v.length == 3) {
                    String verify = MD5.md5(v[1]);

                    if (verify.endsWith(v[2])) {
                        String name = v[1];
                        String value = req.getParameter(key);

                        String cookiekey = "_coll_" + name;
                        collCookie.put(cookiekey, value);

                        Cookie cookie = new Cookie(cookiekey, value);
                        if (cookieHost != null) {
                            cookie.setDomain(cookieHost);
                        }
                        cookie.setPath("/");
                        resp.addCookie(cookie);
                    }
                }
            }
        }

        // adslotId and deviceId are logged as _coll_slot and _coll_device. LogCookie entries are
        // merged after them, so they win on key clashes.
        String slotId = req.getParameter("adslotId");
        if (slotId != null) {
            collCookie.put("_coll_slot", slotId);
        }

        String deviceId = req.getParameter("deviceId");
        if (deviceId != null) {
            collCookie.put("_coll_device", deviceId);
        }

        if (LogCookie.get() != null) {
            Map<String, String> logCookie = LogCookie.get();
            for (String key : logCookie.keySet()) {
                collCookie.put(key, logCookie.get(key));
            }
        }

        if (!collCookie.isEmpty()) {
            map.put("cookie", collCookie);
        }

        String ua = req.getHeader("user-agent");
        // A user agent over 500 characters is cut to its first 499; for example, a 600-character
        // value logs 499.
        if (ua != null && ua.length() > 500) {
            ua = ua.substring(0, 499);
        }
        if (ua != null) {
            map.put("user_agent", ua);
        }

        // A new formatter is made per call because SimpleDateFormat is not thread-safe; it formats
        // in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        map.put("time", sdf.format(new Date()));

        String referer = req.getHeader("referer");
        if (referer != null) {
            map.put("referer", referer);
        }

        String ip = RequestTool.getIpAddr(req);
        if (ip != null) {
            map.put("ip", ip);
        }
        AccessLog.info(JSON.toJSONString(map));
    }

    /**
     * Collapses doubled slashes, so /a//b becomes /a/b, while /// becomes // because replacements
     * do not overlap. Blank or null input is returned unchanged.
     */
    private String clearRequestURI(String requestURI) {
        if (StringUtils.isBlank(requestURI)) {
            return requestURI;
        }
        return StringUtils.replace(requestURI, "//", "/");
    }

    private String getCookieHost(String host) {
        if (host == null) {
            return null;
        }

        if (host.contains(":")) {
            host = host.substring(0, host.indexOf(":"));
        }

        String cookieHost = null;

        String hostLow = host.toLowerCase();
        if (hostLow.endsWith(".alpha.example")) {
            cookieHost = "alpha.example";
        } else if (hostLow.endsWith(".beta.example")) {
            cookieHost = "beta.example";
        } else if (hostLow.endsWith(".gamma.example")) {
            cookieHost = "gamma.example";
        } else if (hostLow.endsWith(".delta.example")) {
            cookieHost = "delta.example";
        }

        return cookieHost;
    }

    public void destroy() {
    }
}
