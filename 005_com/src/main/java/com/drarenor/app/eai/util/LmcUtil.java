/*
 * Builds callback and callback-return event records from HTTP headers, a request-header map and a
 * body, and sends each record through an LMCClient. Each public method takes the same path:
 * getSaveEventLog stamps the event name and the tenant from the current service context, and
 * convertMap and headerArrayToMap turn values that parse as a JSON object or array into nested
 * maps or lists. The pieces then go into a content map, and saveEventLog sends the record. Each
 * public method catches every exception and only writes it to the error log, so a failed send
 * never reaches the caller.
 */
package com.drarenor.app.eai.util;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.dap.middleware.lmc.LMCClient;
import com.drarenor.dap.middleware.lmc.request.SaveEventLog;
import com.drarenor.dap.middleware.lmc.util.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @apiNote LMC(Log Management Center) Util
 */
public class LmcUtil {

    private static Log log = LogFactory.getLog(LmcUtil.class);

    /**
     * Records an incoming callback; the body map is stored as given, with no JSON conversion.
     */
    public static void callbackEvent(Header[] header, Map<String, Object> body, Map<String, Object> requestHeader, long timestamp) {
        try {
            // saveEvent callbackEvent
            SaveEventLog saveEventLog = getSaveEventLog("callback");
            // Status 0 marks a normal event; callbackRtnEventOnException is the one method here
            // that sets 1.
            saveEventLog.setStatus(0);
            Map<String, Object> requestHeaderMap = convertMap(requestHeader);

            Map<String, Object> headerMap = headerArrayToMap(header);

            Map<String, Object> content = new HashMap<>();
            content.put("requestHeader", requestHeaderMap);
            content.put("timestamp", timestamp);
            content.put("header", headerMap);
            content.put("body", body);
            saveEventLog.setContent(content);
            saveEventLog(saveEventLog);
        } catch (Exception e) {
            String message = ExceptionUtils.getMessage(e);
            log.error("[LmcUtil] " + message, e);
        }
    }


    /**
     * Records a callback return that failed with an exception: there is no response, so httpStatus
     * is null, header and body are empty strings, and the failure is stored as the root-cause
     * message plus the full stack trace under debugInfo.
     */
    public static void callbackRtnEventOnException(Throwable throwable, Map<String, Object> requestHeader, long timestamp) {
        try {
            // saveEvent callbackRtnEvent
            SaveEventLog saveEventLog = getSaveEventLog("callbackRtn");
            saveEventLog.setStatus(1);

            Map<String, Object> requestHeaderMap = convertMap(requestHeader);

            String errorMessage = ExceptionUtils.getRootCauseMessage(throwable);
            String stackTrace = ExceptionUtils.getStackTrace(throwable);

            Map<String, Object> debugInfo = new HashMap<>();
            debugInfo.put("stackTrace", stackTrace);

            Map<String, Object> content = new HashMap<>();
            content.put("requestHeader", requestHeaderMap);
            content.put("timestamp", timestamp);
            content.put("httpStatus", null);
            content.put("errorMessage", errorMessage);
            content.put("debugInfo", debugInfo);
            content.put("header", "");
            content.put("body", "");

            saveEventLog.setContent(content);
            saveEventLog(saveEventLog);
        } catch (Exception e) {
            String message = ExceptionUtils.getMessage(e);
            log.error("[LmcUtil] " + message, e);
        }
    }

    /**
     * Records a successful callback return; httpStatus is always stored as 200, not taken from a
     * parameter.
     */
    public static void callbackRtnEvent(Header[] header, String body, Map<String, Object> requestHeader, long timestamp) {
        try {
            // saveEvent callbackRtnEvent
            SaveEventLog saveEventLog = getSaveEventLog("callbackRtn");
            saveEventLog.setStatus(0);

            //json 處理 requestHeader
            Map<String, Object> requestHeaderMap = convertMap(requestHeader);

            //json 處理 header
            Map<String, Object> headerMap = headerArrayToMap(header);

            // Unlike the non-200 path, the body here must be JSON (an object or an array); text
            // throws and the event is dropped into the error log.
            Object bodyMap = JsonUtils.readValue(body, new TypeReference<Object>() {
            });

            Map<String, Object> content = new HashMap<>();
            content.put("requestHeader", requestHeaderMap);
            content.put("timestamp", timestamp);
            content.put("httpStatus", HttpStatus.SC_OK);
            content.put("header", headerMap);
            content.put("body", bodyMap);

            saveEventLog.setContent(content);
            saveEventLog(saveEventLog);
        } catch (Exception e) {
            String message = ExceptionUtils.getMessage(e);
            log.error("[LmcUtil] " + message, e);
        }
    }

    /**
     * Records a callback return with the given non-200 status.
     */
    public static void callbackRtnEventOnNot200(Header[] header, String body, Map<String, Object> requestHeader, long timestamp, int httpStatus) {
        try {
            // saveEvent callbackRtnEvent
            SaveEventLog saveEventLog = getSaveEventLog("callbackRtn");
            saveEventLog.setStatus(0);

            //json 處理 requestHeader
            Map<String, Object> requestHeaderMap = convertMap(requestHeader);

            //json 處理 header
            Map<String, Object> headerMap = headerArrayToMap(header);

            Map<String, Object> content = new HashMap<>();
            content.put("requestHeader", requestHeaderMap);
            content.put("timestamp", timestamp);
            content.put("httpStatus", httpStatus);
            content.put("header", headerMap);

            // The body is parsed only when it is a JSON object or array, so a plain-text body is
            // still logged as the raw string instead of throwing.
            if (isStringValidJson(body)) {
                //json 處理 body
                Object bodyMap = JsonUtils.readValue(body, new TypeReference<Object>() {
                });
                content.put("body", bodyMap);
            } else {
                content.put("body", body);
            }
            saveEventLog.setContent(content);
            saveEventLog(saveEventLog);
        } catch (Exception e) {
            String message = ExceptionUtils.getMessage(e);
            log.error("[LmcUtil] " + message, e);
        }
    }

    /**
     * @description    建立SaveEventLog物件
     */
    private static SaveEventLog getSaveEventLog(String event) {
        // 取得當前租戶ID
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        // A context with no profile gives an empty tenant id instead of failing.
        if(profile == null){
            profile = new HashMap<>();
        }
        // String.valueOf keeps a non-string tenantId, e.g. a number 42 becomes "42"; a missing key
        // gives "".
        String tenantId = String.valueOf(profile.getOrDefault("tenantId",""));

        // 建立SaveEventLog物件
        SaveEventLog saveEventLog = new SaveEventLog();
        // Event id and name are the same string, either "callback" or "callbackRtn" from the
        // public methods.
        saveEventLog.setEventId(event);
        saveEventLog.setEventName(event);
        saveEventLog.setEventType(0);
        saveEventLog.setTenantId(tenantId);
        return saveEventLog;
    }

    /**
     * @description    呼叫lmc
     */
    private static void saveEventLog(SaveEventLog saveEventLog) throws Exception {

        // Nothing is cached: both properties are read and a new LMCClient is built for every event
        // sent.
        String lmcUrl = DWApplicationConfigUtils.getProperty("lmcUrl");
        String appToken = DWApplicationConfigUtils.getProperty("iamApToken");
        String appSecret = null;
        LMCClient lmcClient = new LMCClient(lmcUrl, "esp", appToken, appSecret);
        lmcClient.saveEventLog(saveEventLog);
    }

    /**
     * Accepts only text that org.json parses as an object or, failing that, as an array; scalars
     * such as "42" or "true" return false, so callers keep them as strings.
     */
    private static boolean isStringValidJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }


    /**
     * @description    將header陣列中的String轉換為物件型態放入新的map
     */
    private static Map<String, Object> headerArrayToMap(Header[] header) {
        Map<String, Object> headerMap = new HashMap<>();
        List<Header> headers = Arrays.asList(header);
        // A later header with the same name overwrites an earlier one, so of two Set-Cookie
        // headers only the last is kept.
        for (Header element : headers) {
            String key = element.getName();
            String value = element.getValue();
            // Values that parse as a JSON object or array become nested maps or lists, other values
            // stay strings.
            if (isStringValidJson(value)) {
                Object valueMap = JsonUtils.readValue(value, new TypeReference<Object>() {
                });
                headerMap.put(key, valueMap);
            } else {
                headerMap.put(key, value);
            }
        }

        return headerMap;
    }

    /**
     * @description    將map中的String轉換為物件型態放入新的map
     */
    private static Map<String, Object> convertMap(Map<String, Object> header) {
        Map<String, Object> headerMap = new HashMap<>();
        Set<String> keySet = header.keySet();
        for (String key : keySet) {
            Object value = header.get(key);
            String ValueString = String.valueOf(value);
            // The regex matches a backslash followed by a quote and drops the backslash, so a
            // value held as {\"id\":1} becomes {"id":1} and then parses into a map.
            ValueString = ValueString.replaceAll("\\\\\"", "\"");

            if (isStringValidJson(ValueString)) {
                Object valueMap = JsonUtils.readValue(ValueString, new TypeReference<Object>() {
                });
                headerMap.put(key, valueMap);
            } else {
                // The original object is stored, not its unescaped string form, so values that
                // aren't JSON keep their type.
                headerMap.put(key, value);
            }

        }

        return headerMap;
    }

}
