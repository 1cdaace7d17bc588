/*
 * Builds the DapLogDto describing a callback: the request id, host and service come from the
 * digi-* entries of the request-header map, and a single LogItem carries a state code, display
 * priority, target URL, headers and a gzip plus Base64 body. getDapCallbackLog picks the code and
 * priority from the log type and any exception, then passes them to createLogItem. getSafeMapKey
 * makes each lookup return a default instead of failing on a null map or value.
 * DapLogCallbackResponseExtraInfo lets a caller pass the headers and body of a non-200 response in
 * place of the request headers.
 */
package com.drarenor.app.log;

import com.drarenor.app.eai.DigiSrvcode;
import com.drarenor.app.log.dto.DapLogDto;
import com.drarenor.app.log.dto.DapRequest;
import com.drarenor.app.log.dto.DapService;
import com.drarenor.app.log.dto.LogItem;
import com.drarenor.app.service.DWEAIResult;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.HttpStatus;

public class DapLogUtils {

    public static final String TYPE_CB_SERVICE_PROVIDER_REQUEST = "request";//SP接收 摘要log
    public static final String TYPE_CB_SERVICE_PROVIDER_RESPONSE_RECEIVED_NONE_200 = "noneHttpStatus200";//SP接收到非 http 200回應
    public static final String TYPE_CB_INVOKER_RESPONSE = "response";//SP response call 回來的結果


    /**
     * Same as the full overload with no exception.
     */
    public static DapLogDto getDapCallbackLog(String logType, Object invokeResult, Map<String, Object> requestHeader){
        return getDapCallbackLog(logType,invokeResult,requestHeader,null);
    }


    public static DapLogDto getDapCallbackLog(String logType, Object invokeResult, Map<String, Object> requestHeader, Exception exInInvocation){
        if(logType == null){
            logType = TYPE_CB_SERVICE_PROVIDER_REQUEST;
        }
        DapLogDto dapLogDto = new DapLogDto();
        String logUrl = getSafeMapKey(requestHeader, "digi-callback-logurl");
        // A fresh random UUID is used when the header has no digi-reqid, so every log has an id.
        dapLogDto.setReq_id(getSafeMapKey(requestHeader, "digi-reqid", UUID.randomUUID().toString()));
        dapLogDto.setLogUrl(logUrl);

        // Both entries are read as JSON maps; the lookups below return "" for a missing field or a
        // null map.
        Map<String, Object> digiserviceMap = JsonUtil.fromJsonMap(getSafeMapKey(requestHeader, "digi-service"));
        Map<String, Object> digihostMap = JsonUtil.fromJsonMap(getSafeMapKey(requestHeader, "digi-host"));
        String targetUrl = getSafeMapKey(requestHeader, "digi-callback-url");

        DapRequest request = new DapRequest();
        request.setAp_name(getSafeMapKey(digihostMap,"prod"));
        request.setVersion(getSafeMapKey(digihostMap,"ver"));
        request.setId("");
        request.setUid("");
        request.setAp_user(getSafeMapKey(digihostMap,"tenant_id"));
        request.setTimestamp(String.valueOf(System.currentTimeMillis()));
        dapLogDto.setRequest(request);

        DapService service = new DapService();
        service.setAp_name(getSafeMapKey(digiserviceMap,"prod"));
        service.setVersion("");
        service.setIp(getSafeMapKey(requestHeader, "host"));
        service.setUid("");
        service.setId("");
        service.setTenant_id(getSafeMapKey(digiserviceMap,"tenant_id"));
        service.setService_name(getSafeMapKey(requestHeader, "digi-callback-callback"));
        dapLogDto.setService(service);

        LogItem logItem = new LogItem();
        Map<String, String> logHeaderMap = null;
        String priority = "";
        String body = null;
        String stateCode = null;
        // An exception is used only for the request log type; for any other type it is ignored and
        // the result-based branch runs.
        final boolean hasException = exInInvocation != null && TYPE_CB_SERVICE_PROVIDER_REQUEST.equals(logType);

        if(hasException){
            if(exInInvocation instanceof DWServerErrorException){
                DWServerErrorException ex = (DWServerErrorException) exInInvocation;
                body = ex.getResponseBody();
                // A 504 from the server gives "322", any other status gives "311".
                stateCode = ex.getResponseStatusCode() == HttpStatus.SC_GATEWAY_TIMEOUT ? "322" : "311";
            }else{
                body = getExceptionBodyString(exInInvocation);
                stateCode = "311";
            }
            priority = "4";
        } else {
            DWEAIResult eaiResult = null;
            boolean srvCodeIsSuccess = false;
            if(invokeResult instanceof DWEAIResult){
                eaiResult = (DWEAIResult)invokeResult;
                // success is passed as the fallback; a result that is not a DWEAIResult leaves
                // srvCodeIsSuccess false and so gives "0EB" on the request type.
                srvCodeIsSuccess = eaiResult.getDigiSrvcodeOrDefault(DigiSrvcode.success) == DigiSrvcode.success;
                body = JsonUtil.toString(eaiResult.getDWEAIResult());
            }else{
                body = JsonUtil.toString(invokeResult);
            }

            // request gives priority 3 with "0EA" or "0EB"; noneHttpStatus200 gives 4 with "322";
            // any other type gives 4 with "0EG".
            if(TYPE_CB_SERVICE_PROVIDER_REQUEST.equals(logType)) {
                priority = "3";
                stateCode = srvCodeIsSuccess ? "0EA" : "0EB";
            } else if(TYPE_CB_SERVICE_PROVIDER_RESPONSE_RECEIVED_NONE_200.equals(logType)){
                priority = "4";
                stateCode = "322";
                //不確定invokeResult是否會是 DapLogCallbackResponseExtraInfo
                if(invokeResult instanceof DapLogCallbackResponseExtraInfo){
                    // Its body and headers replace the serialized result and the request headers;
                    // its statusCode is never read here.
                    DapLogCallbackResponseExtraInfo extraInfo = (DapLogCallbackResponseExtraInfo)invokeResult;
                    body = extraInfo.getBody();
                    logHeaderMap = new HashMap<>(extraInfo.getHeaders());
                }
            } else {//TYPE_CB_INVOKER_RESPONSE
                priority = "4";
                stateCode = "0EG";
            }
        }
        // Without supplied headers, the request headers are logged as strings, with null values as
        // "", e.g. {"host": null} becomes {"host": ""}; on a key clash the later value wins.
        if(logHeaderMap == null){
            logHeaderMap = requestHeader.entrySet().stream().collect(
                    Collectors.toMap(Map.Entry::getKey, entry -> {
                                if (null == entry.getValue()) {
                                    return "";
                                }
                                return entry.getValue().toString();
                            },
                            (o1, o2) -> o2
                    )
            );
        }

        logItem = createLogItem(stateCode, priority, targetUrl, logHeaderMap, body);
        dapLogDto.setLogs(new LogItem[]{logItem});
        return dapLogDto;
    }

    private static String getExceptionBodyString(Exception ex){
        StringWriter stringWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(stringWriter));
        String stackTrace = stringWriter.toString();
        // The stack trace is cut to its first 50000 characters.
        if(stackTrace.length() > 50000){
            //限制堆疊內容長度
            stackTrace = stackTrace.substring(0,50000);
        }
        Throwable rootCause = ex;
        // Walks to the deepest cause, stopping at a cause that points to itself; for A caused by B
        // caused by C, "error" gets C's message and "catchError" gets A's.
        while(rootCause.getCause() != null && rootCause.getCause() != rootCause){
            rootCause = rootCause.getCause();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(System.lineSeparator())
                .append("\"error\" : ").append(rootCause.getMessage()).append(System.lineSeparator())
                .append("\"catchError\" : ").append(ex.getMessage()).append(System.lineSeparator())
                .append("\"stackTrace\" : ").append(stackTrace).append(System.lineSeparator())
                .append("}");
        return sb.toString();
    }

    /**
     * Holds the status code, headers and body of a non-200 response, passed as invokeResult for
     * the noneHttpStatus200 log type.
     */
    public static class DapLogCallbackResponseExtraInfo{
        private int statusCode;
        private Map<String, String> headers;
        private String body;

        public DapLogCallbackResponseExtraInfo(int statusCode, Map<String, String> headers, String body) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }

    /**
     * create log item
     *
     * @param stateCode
     * @param priority
     * @param url
     * @param headers
     * @param body
     * @return log item
     */
    public static LogItem createLogItem(String stateCode, String priority, String url,
                                        Map<String, String> headers, String body) {
        // Builds one entry stamped with the current time in milliseconds and an empty data key.
        LogItem logItem = new LogItem();
        logItem.setState_code(stateCode);
        logItem.setPlatform_time(String.valueOf(System.currentTimeMillis()));
        logItem.setLog_display_priority(priority);
        logItem.setUrl(url);
        logItem.setHeaders(headers);
        logItem.setData_key("");
        // The body is stored gzipped and Base64-encoded by CompressUtil.compress.
        logItem.setBody(CompressUtil.compress(body));

        return logItem;
    }

    public static String getSafeMapKey(Map<String, Object> stringObjectMap, String key) {
        return getSafeMapKey(stringObjectMap,  key,"");
    }

    /**
     * A null map, a missing key or a null value gives defaultValue; any other value gives its
     * toString, e.g. Integer 7 gives "7".
     */
    public static String getSafeMapKey(Map<String, Object> stringObjectMap, String key, String defaultValue){
        if ( null == stringObjectMap) {
            return defaultValue;
        }
        Object object = stringObjectMap.get(key);
        if (null != object) {
            return object.toString();
        }
        return defaultValue;
    }

}
