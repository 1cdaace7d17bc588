/*
 * Sends an EAI callback as an HTTP POST whose JSON body is std_data with an execution block (code,
 * sql_code, description) and the caller's parameter map, and returns the reply as a map.
 * decentralization posts to a URL read from the current DWServiceContext request header and
 * forwards selected headers; execute posts to the configured EAI server's /CROSS/RESTful/callback
 * with a security-token header. Both paths build the request, set the load-balance flag, then hand
 * the request to DWFuseExecutor with DWEAICallbackFuse as the action. The headers are read when
 * the request is built, so setDigiDatakey, setCustomHeader and setCustomCallbackHeader must be
 * called before either entry method.
 */
package com.drarenor.app.eai;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWEAIFasyncTaskResult;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.fuse.DWFuseExecutor;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.drarenor.gateway.service.permission.util.DWSecurityTokenUtil;
import com.drarenor.http.context.DWLoadBalanceUtils;

import io.prometheus.client.CollectorRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class DWEAICallback {
    private static Log log = LogFactory.getLog(DWEAICallback.class);
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
    private static final String SERVICE_NAME_CALLBACK = "service-name-callback";
    /**
     * These three values become the code, sql_code and description entries of std_data.execution.
     */
    private String code;
    private String sqlCode;
    private String description;
    /**
     * Sent as std_data.parameter and serialized by Gson as it stands.
     */
    private Map<String,Object> parameter;

    /**
     * Sent as the digi-datakey header, and only when it is not blank.
     */
    private String digiDatakey;
    private String digiSrvcode;
    private String digiReqid;

    /**
     * Each key gets a "digi-" prefix unless it already starts with "digi-" or is exactly
     * "routerKey" (the match is case-sensitive).
     */
    private Map<String,String> customHeader = new HashMap<String,String>();
    /**
     * Each key gets a "digi-callback-" prefix unless it already has one.
     */
    private Map<String,String> customCallbackHeader = new HashMap<String,String>();

    /**
     * Stays an empty map on the execute path; decentralization replaces it, and it is passed to
     * the fuse for LMC logging.
     */
    private Map<String,Object> requestHeader = new HashMap<String,Object>();
    /**
     * Only getDecentralizationHttpPost fills this, so execute hands the fuse an empty body.
     */
    private Map<String,Object> body = new HashMap<String,Object>();
    /**
     * Only decentralization can set this, so execute never produces LMC events.
     */
    private boolean isLmcLog = false;

    public DWEAICallback(String digiSrvcode, String digiReqid
            , String code, String sqlCode, String description
            , Map<String,Object> parameter) {

        this.digiSrvcode = digiSrvcode;
        this.digiReqid = digiReqid;
        this.code = code;
        this.sqlCode = sqlCode;
        this.description = description;
        this.parameter = parameter;
    }

    public DWEAICallback(String digiReqid, DWEAIFasyncTaskResult eaiFasyncTaskResult)
    {
        // DWEAIFasyncTaskResult receives DigiSrvcode.success as the default for its srvcode
        // lookup, and value() turns the result into the header string.
        this.digiSrvcode = eaiFasyncTaskResult.getDigiSrvcodeOrDefault(DigiSrvcode.success).value();

        this.digiReqid = digiReqid;
        this.code = eaiFasyncTaskResult.getCode();
        this.sqlCode = eaiFasyncTaskResult.getSqlCode();
        this.description = eaiFasyncTaskResult.getDescription();
        this.parameter = eaiFasyncTaskResult.getParameter();
    }

    /**
     * 呼叫去中心化的Callback
     * @param requestHeader
     * @param isLmcLog
     */
    public Map<String,Object> decentralization(Map<String,Object> requestHeader, boolean isLmcLog) {

        // The map must not be null, because getDecentralizationHttpPost iterates over it.
        this.requestHeader = requestHeader;
        this.isLmcLog = isLmcLog;
        HttpPost httpPost = this.getDecentralizationHttpPost();

        // This matches the choice made in getCallbackUrl. A non-blank service-name URL turns load
        // balancing on, and the plain digi-callback-url turns it off. The flag must be set before
        // executeHttpRequest, which copies it into the HttpContext.
        if(StringUtils.isNotBlank((String) DWServiceContext.getContext().getRequestHeader().getOrDefault("digi-callback-servicenameurl", ""))){
            DWLoadBalanceUtils.setLoadBalanceFlag(true); //Assign current context has load balance.
        } else {
            DWLoadBalanceUtils.setLoadBalanceFlag(false); //Assign current context has no load balance.
        }
        return this.executeHttpRequest(httpPost);
    }


    /**
     * 呼叫 API 呼叫 EAI
     */
    public Map<String,Object> execute() {

        // This path always targets the fixed EAI server URL, so load balancing is switched off.
        HttpPost httpPost = this.getHttpPost();
        DWLoadBalanceUtils.setLoadBalanceFlag(false); //Assign current context has no load balance.
        return this.executeHttpRequest(httpPost);
    }

    /**
     * Resolves the target from the context header, trying digi-callback-servicenameurl first and
     * then digi-callback-url. It returns "" when neither is present. A header value that is not a
     * String fails the cast.
     */
    private String getCallbackUrl(){
        String callbackUrl = null;

        //優先取 digi-callback-servicenameurl
        callbackUrl = (String) DWServiceContext.getContext().getRequestHeader().getOrDefault("digi-callback-servicenameurl", "");
        if(StringUtils.isNotBlank(callbackUrl)){ return callbackUrl; }

        //再來是 digi-callback-url
        callbackUrl = (String) DWServiceContext.getContext().getRequestHeader().getOrDefault("digi-callback-url", "");

        return callbackUrl;
    }

    /**
     * Headers are added in this order: fixed digi- headers, forwarded request headers, then custom
     * headers. addHeader appends, so the same name can be sent twice. For example, a forwarded
     * digi-callback-x and a custom callback key x both go out.
     */
    private HttpPost getDecentralizationHttpPost() {

        String callbackUrl = this.getCallbackUrl();

        HttpPost httpPost = new HttpPost(callbackUrl);

        httpPost.addHeader("Content-Type", CONTENT_TYPE);

        if(!StringUtils.isBlank(this.digiDatakey)){
            httpPost.addHeader("digi-datakey", this.digiDatakey);
        }
        httpPost.addHeader("digi-srvcode", this.digiSrvcode);
        httpPost.addHeader("digi-reqid", this.digiReqid);


        // Here the version comes from the application property eaiHostVer, whereas getHttpPost
        // takes it from DWEAIProperties.
        String digiSrvver = DWApplicationConfigUtils.getProperty("eaiHostVer");
        httpPost.addHeader("digi-srvver", digiSrvver);

        for (Map.Entry<String, Object> entry : this.requestHeader.entrySet()) {
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());

            // Only keys that start with lowercase "digi-callback-", or that equal "routerkey" in
            // any case, are forwarded. String.valueOf turns a null value into the text "null".
            if(key.startsWith("digi-callback-") ||
                    "routerkey".equalsIgnoreCase(key) ){
                httpPost.addHeader(key, value);
            }
        }

        for (Map.Entry<String,String> entry : customHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if(key.startsWith("digi-")){
                httpPost.addHeader(key, value);
            } else if("routerKey".equals(key)){
                httpPost.addHeader(key, value);
            } else {
                // For example, "tenant" becomes "digi-tenant", and lowercase "routerkey" becomes
                // "digi-routerkey" because only the exact "routerKey" is kept unprefixed.
                httpPost.addHeader("digi-" + key, value);
            }

        }

        for (Map.Entry<String,String> entry : customCallbackHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if(key.startsWith("digi-callback-")){
                httpPost.addHeader(key, value);
            } else {
                // For example, key "url" becomes "digi-callback-url".
                httpPost.addHeader("digi-callback-" + key, value);
            }
        }

        //Make stdData for the EAI Callback
        Map<String,Object> resultJoNew = new HashMap<String,Object>();
        Map<String,Object> executionJoNew = new HashMap<String,Object>();
        executionJoNew.put("code", this.code);
        executionJoNew.put("sql_code",this.sqlCode);
        executionJoNew.put("description",this.description);

        Map<String,Object> stdDataJoNew = new HashMap<String,Object>();
        stdDataJoNew.put("execution", executionJoNew);
        stdDataJoNew.put("parameter",this.parameter);

        resultJoNew.put("std_data", stdDataJoNew);
        // The map is kept so the fuse can include it in the LMC callback event.
        this.body = resultJoNew;
        // Only the decentralized path calls DWEAI.attachCallbackAppAuthInfo; getHttpPost sends a
        // security-token header instead.
        DWEAI.attachCallbackAppAuthInfo(httpPost);
        // The entity is encoded as UTF-8 to match the charset declared in CONTENT_TYPE.
        StringEntity stringEntityNew = new StringEntity(DWGsonProvider.getGson().toJson(resultJoNew), StandardCharsets.UTF_8);
        httpPost.setEntity(stringEntityNew);

        return httpPost;

    }

    /**
     * 產生執行httprequest
     * @return
     */
    private HttpPost getHttpPost() {

        DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
        String url = eaiProperties.getServerUrl();
        // The path is appended directly, so getServerUrl is expected to have no trailing slash.
        HttpPost httpPost = new HttpPost(url + "/CROSS/RESTful/callback");
        httpPost.addHeader("Content-Type", CONTENT_TYPE);

        if(!StringUtils.isBlank(this.digiDatakey)){
            httpPost.addHeader("digi-datakey", this.digiDatakey);
        }
        httpPost.addHeader("digi-srvcode", this.digiSrvcode);
        httpPost.addHeader("digi-reqid", this.digiReqid);


        String digiSrvver = eaiProperties.getHostVer();
        httpPost.addHeader("digi-srvver", digiSrvver);

        // If token generation fails, the call is aborted before any request is built further or
        // sent.
        try {
            httpPost.addHeader("security-token", DWSecurityTokenUtil.generateSecurityToken(DWSecurityContext.getSecurityContext()));
        } catch (Exception e) {
            throw new RuntimeException("generateSecurityToken failed!", e);
        }

        // Same prefix rules as in getDecentralizationHttpPost, but the caller's request headers
        // are not forwarded on this path.
        for (Map.Entry<String,String> entry : customHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if(key.startsWith("digi-")){
                httpPost.addHeader(key, value);
            } else if("routerKey".equals(key)){
                httpPost.addHeader(key, value);
            } else {
                httpPost.addHeader("digi-" + key, value);
            }

        }

        for (Map.Entry<String,String> entry : customCallbackHeader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if(key.startsWith("digi-callback-")){
                httpPost.addHeader(key, value);
            } else {
                httpPost.addHeader("digi-callback-" + key, value);
            }
        }

        //Make stdData for the EAI Callback
        Map<String,Object> resultJoNew = new HashMap<String,Object>();
        Map<String,Object> executionJoNew = new HashMap<String,Object>();
        executionJoNew.put("code", this.code);
        executionJoNew.put("sql_code",this.sqlCode);
        executionJoNew.put("description",this.description);

        Map<String,Object> stdDataJoNew = new HashMap<String,Object>();
        stdDataJoNew.put("execution", executionJoNew);
        stdDataJoNew.put("parameter",this.parameter);

        // Unlike the decentralized path, this.body is not updated here.
        resultJoNew.put("std_data", stdDataJoNew);

        StringEntity stringEntityNew = new StringEntity(DWGsonProvider.getGson().toJson(resultJoNew), StandardCharsets.UTF_8);
        httpPost.setEntity(stringEntityNew);

        return httpPost;

    }

    /**
     * 執行 HttpRequest
     * @param httpPost
     * @return
     */
    private Map<String,Object>  executeHttpRequest(HttpPost httpPost){

        // A fresh context per request receives the current load-balance settings, and the fuse
        // restores them before each send attempt.
        HttpContext httpContext = new BasicHttpContext();
        DWLoadBalanceUtils.storeSetting(httpContext);
        // Circuit-breaker and limit settings are looked up under the key "eai".
        OutboundConfig outboundConfig = this.getOutboundConfig();
        CollectorRegistry collectorRegistry = null ;
        // The metrics registry is optional: if the Spring lookup fails, the error is logged at
        // debug level and null is set.
        try {
            ApplicationContext applicationContext = DWApplicationSpringUtils.getContext();
            collectorRegistry = applicationContext.getBean(CollectorRegistry.class);
        }catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            log.debug("[DWEAI] collectorRegistry: " + e.getMessage());
            log.debug("[DWEAI] collectorRegistry: " + stackTrace);
        }
        outboundConfig.setCollectorRegistry(collectorRegistry);

        DWEAICallbackFuse eaiCallbackFuse = new DWEAICallbackFuse();
        DWFuseParameter fuseParameter = new DWFuseParameter();
        fuseParameter.set("httpPost", httpPost);
        fuseParameter.set("httpContext", httpContext);

        DWFuseReturnResponse<JSONObject> response = new DWFuseReturnResponse<JSONObject>(new JSONObject());

        DWFuseOption option = DWFuseOption.getDefaultOption();
        // Automatic fusing by HTTP status is off; DWEAICallbackFuse itself throws
        // DWServerErrorException for 413, 429, 502, 503 and 504.
        option.setAutoFuseHttpStatusCode(false);

        log.debug("[DWEAI] option: " + option);

        // These three entries are read back by name in DWEAICallbackFuse.execute, so the keys must
        // match there.
        fuseParameter.set("requestHeader", this.requestHeader);
        fuseParameter.set("body", this.body);
        fuseParameter.set("isLmcLog", this.isLmcLog);

        // All three catch branches wrap the failure the same way, in a DWRuntimeException with the
        // original message.
        try {
            response = DWFuseExecutor.execute(eaiCallbackFuse, fuseParameter, outboundConfig, option);
        } catch (DWOverLimitException e) {
            throw new DWRuntimeException(e.getMessage(), e);
        }  catch (DWBrokenCircuitException e) {
            throw new DWRuntimeException(e.getMessage(), e);
        }  catch (Exception e) {
            throw new DWRuntimeException(e.getMessage(), e);
        }

        // The map holds "headers" (the digi- response headers), "messageBody" (the raw text) and
        // "eai-response-http-status".
        JSONObject responseJo = response.getResponse();

        return responseJo.toMap();

    }

    /**
     * 設置 digiDatakey
     * @param digiDatakey
     */
    public void setDigiDatakey(String digiDatakey) {
        this.digiDatakey = digiDatakey;
    }

    public void setCustomHeader(Map<String,String> customHeader) {
        this.customHeader = customHeader;
    }

    public void setCustomCallbackHeader(Map<String,String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
    }

    /**
     * Returns the outbound settings for the "eai" key used by executeHttpRequest.
     */
    private OutboundConfig getOutboundConfig(){
        String key = "eai";
        return OutboundConfig.create(key);
    }

}
