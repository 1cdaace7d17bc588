/*
 * Describes one HTTP request as a Room entity: URL, method, JSON params, headers, creation time
 * and retry state. Every constructor chain runs initHeaders, which creates a random UUID used both
 * as the primary key and as the X-Request-Id header. onRetry and setCurrentTimestamp write
 * bookkeeping values into params, whether params is a JSON object or an array of objects, and
 * getParamByName reads them back. The methods that read or write params and headers are
 * synchronized, and getParams and getHeaders return copies.
 */
package evlaria.connection.http.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evlaria.connection.http.callbacks.ConnectionExecutor;
import evlaria.connection.http.utils.MultipartUtility;
import evlaria.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Entity
public class WrappedRequest {

    public static final String PARAM_NAME_RETRIES = "retries";
    public static final String PARAM_NAME_CURRENT_TIMESTAMP = "ct";

    /**
     * The lazy prefix finds the first tasks or way_points segment: "/v1/tasks/-42/notes" yields
     * "-42", and "/tasks/5/way_points/9" yields "5".
     */
    private final static Pattern TASK_ID_PATTERN = Pattern.compile(".*?/(?:tasks|way_points)/([-]?\\d+).*");

    /**
     * Applied in build to both the connect timeout and the read timeout.
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 10000;
    private static final boolean DEFAULT_ALLOW_RETRY = true;

    /**
     * Not generated by Room; filled by initHeaders with a UUID or replaced through setId.
     */
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id") @NonNull
    private String id;

    @ColumnInfo(name = "params") public JsonElement params;
    @ColumnInfo(name = "urlPath") private String urlPath;
    @ColumnInfo(name = "method") public String method;
    @ColumnInfo(name = "headers") public Map<String, String> headers;
    @ColumnInfo(name = "creationTimeStamp") private long creationTimeStamp;
    @ColumnInfo(name = "isRetry") private boolean isRetry;
    @ColumnInfo(name = "retryCount") private int retryCount;
    @ColumnInfo(name = "allowRetry") private boolean allowRetry;
    @ColumnInfo(name = "showLogs") private boolean showLogs;

    /**
     * Only creates the headers map and id. All other fields keep Java defaults, so allowRetry and
     * showLogs are false until set.
     */
    public WrappedRequest(){
        initHeaders();
    }

    public WrappedRequest(String urlPath, String method){
        this(urlPath, method, DEFAULT_ALLOW_RETRY, System.currentTimeMillis());
    }

    public WrappedRequest(String urlPath, String method, boolean allowRetry){
        this(urlPath, method, allowRetry, System.currentTimeMillis());
    }

    public WrappedRequest(String urlPath, String method, long creationTimeStamp){
        this(urlPath, method, DEFAULT_ALLOW_RETRY, creationTimeStamp);
    }

    /**
     * Every other argument constructor ends here, so showLogs starts true for them all.
     */
    public WrappedRequest(String urlPath, String method, boolean allowRetry, long creationTimeStamp){
        this();
        this.urlPath = urlPath;
        this.method = method;
        this.allowRetry = allowRetry;
        this.showLogs = true;
        this.creationTimeStamp = creationTimeStamp;
    }

    public WrappedRequest(String url, String method, JsonElement params){
        this(url, method, params, DEFAULT_ALLOW_RETRY);
    }

    /**
     * Overrides what this(url, method) set: allowRetry is replaced, and creationTimeStamp is taken
     * again from a second clock read.
     */
    public WrappedRequest(String url, String method, JsonElement params, boolean allowRetry){
        this(url, method);
        this.params = params;
        this.allowRetry = allowRetry;
        this.creationTimeStamp = System.currentTimeMillis();
    }

    /**
     * Replaces the whole map, so calling it again drops any headers set earlier and assigns a
     * fresh id.
     */
    public final synchronized void initHeaders() {
        headers = new HashMap<>();
        id = UUID.randomUUID().toString();
        headers.put("X-Request-Id", id);
    }

    /**
     * Returns the containing array element, not the value (unlike getParamByName). Elements are
     * assumed to be objects: getAsJsonObject throws IllegalStateException on any other element
     * reached before a match.
     */
    public final synchronized JsonElement getParamFromArray(String name){
        if(!(params instanceof JsonArray)){
            return null;
        }
        for(JsonElement el: ((JsonArray) params)){
            if(el.getAsJsonObject().has(name)){
                return el;
            }
        }

        return null;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRetry(boolean retry) {
        isRetry = retry;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
    }

    public void setCreationTimeStamp(long creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public void setShowLogs(boolean showLogs) {
        this.showLogs = showLogs;
    }

    /**
     * Changes only the stored id; the X-Request-Id header keeps the UUID from initHeaders.
     */
    public void setId(@NonNull String id) {
        this.id = id;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getMethod() {
        return method;
    }

    public long getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public boolean isShowLogs() {
        return showLogs;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public synchronized void setHeader(String header, String value) {
        headers.put(header, value);
    }

    /**
     * A null map is ignored; entries are merged over existing headers, replacing values with the
     * same key.
     */
    public synchronized void setHeaders(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entryHeader : headers.entrySet()) {
            setHeader(entryHeader.getKey(), entryHeader.getValue());
        }
    }

    public synchronized void setParams(@Nullable JsonElement params) {
        this.params = params;
    }

    public synchronized String getContentType(){
        if(headers == null || !headers.containsKey("Content-Type")){
            return ConnectionExecutor.CONTENT_TYPE_JSON;
        } else {
            return headers.get("Content-Type");
        }
    }

    public WrappedRequest setAsRetry() {
        setRetry(true);
        return this;
    }

    public String getUrl() {
        return urlPath;
    }

    @Nullable
    public synchronized JsonElement getParams() {
        // A deep copy, so callers cannot alter stored params; onRetry and setCurrentTimestamp
        // change the stored params in place.
        return params != null ? params.deepCopy() : null;
    }
    public synchronized Map<String, String> getHeaders() {
        return new HashMap<>(headers);
    }

    /**
     * DELETE and GET never count as having a body, even with params set.
     */
    public synchronized boolean hasBodyParams() {
        return ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) && params != null;
    }

    public WrappedRequest showLogs(boolean showLogs) {
        setShowLogs(showLogs);
        return this;
    }

    /**
     * Object params: {"a":1} becomes {"a":1,"retries":1}, then retries is overwritten with 2.
     * Array params: [{"a":1}] gets {"retries":1} appended, and later calls update that object.
     * Null params: the count still rises, but nothing is written.
     */
    public synchronized void onRetry(){
        retryCount++;
        if(params != null){
            if(params.isJsonObject()){
                ((JsonObject)this.params).addProperty(PARAM_NAME_RETRIES, retryCount);
            } else if(params.isJsonArray()) {
                JsonObject objRetry = new JsonObject();
                objRetry.addProperty(PARAM_NAME_RETRIES, retryCount);

                // On the first retry the object is appended without searching the array.
                if(retryCount == 1){
                    ((JsonArray) params).add(objRetry);
                    return;
                }

                // A null result fails the instanceof test, so a fresh retries object is appended.
                JsonElement oldParam = getParamFromArray(PARAM_NAME_RETRIES);
                if(oldParam instanceof JsonObject){
                    ((JsonObject) oldParam).addProperty(PARAM_NAME_RETRIES, retryCount);
                } else {
                    ((JsonArray) params).add(objRetry);
                }
            }
        }
    }

    /**
     * Null params become an empty object first. After this call params is never null, so build
     * enables output even for a GET. Primitive params match neither branch and are left unchanged.
     */
    public synchronized void setCurrentTimestamp(){
        if(params == null){
            params = new JsonObject();
        }

        if(params.isJsonObject()){
            ((JsonObject)this.params).addProperty(PARAM_NAME_CURRENT_TIMESTAMP, System.currentTimeMillis());
        } else if(params.isJsonArray()) {
            JsonElement oldParam = getParamFromArray(PARAM_NAME_CURRENT_TIMESTAMP);
            if(oldParam != null){
                ((JsonObject) oldParam).addProperty(PARAM_NAME_CURRENT_TIMESTAMP, System.currentTimeMillis());
            } else {
                JsonObject objCurrTimestamp = new JsonObject();
                objCurrTimestamp.addProperty(PARAM_NAME_CURRENT_TIMESTAMP, System.currentTimeMillis());
                ((JsonArray) params).add(objCurrTimestamp);
            }
        }
    }

    /**
     * Returns 0 when no ct value exists; getAsLong throws if the stored value is not numeric.
     */
    public synchronized long getCurrentTimestamp(){
        JsonElement elTimestamp = getParamByName(PARAM_NAME_CURRENT_TIMESTAMP);
        return elTimestamp != null ? elTimestamp.getAsLong() : 0;
    }

    /**
     * Object params return the direct value. Array params return the value from the first object
     * element that has the name; non-object elements are skipped.
     */
    public synchronized JsonElement getParamByName(String name){
        if(params == null || name == null){
            return null;
        }

        if(params instanceof JsonObject){
            return ((JsonObject) params).get(name);
        } else if(params instanceof JsonArray) {
            for(JsonElement el: ((JsonArray) params)){
                if(el.isJsonObject() && ((JsonObject) el).has(name)){
                    return ((JsonObject) el).get(name);
                }
            }
        }

        return null;
    }

    public synchronized int getRetryCount(){
        return retryCount;
    }

    /**
     * urlPath must be non-null, because Pattern.matcher throws NullPointerException on null.
     */
    @Nullable
    public String getTaskId(){
        Matcher taskIdMatcher = TASK_ID_PATTERN.matcher(urlPath);
        if(taskIdMatcher.find()){
            return taskIdMatcher.group(1);
        }
        return null;
    }

    /**
     * new URL throws MalformedURLException (an IOException) when urlPath lacks a valid protocol.
     * doOutput is enabled whenever params is non-null, whatever the method.
     */
    public synchronized void build() throws IOException {
        URL request = new URL(urlPath);
        HttpURLConnection http = (HttpURLConnection) request.openConnection();
        http.setUseCaches(false);
        http.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
        http.setReadTimeout(CONNECTION_TIMEOUT_MILLIS);
        http.setRequestMethod(method);
        http.setDoInput(true);
        http.setDoOutput(params != null);

        for(String key: headers.keySet()){
            http.addRequestProperty(key, headers.get(key));
        }
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WrappedRequest request = (WrappedRequest) o;

        if (!urlPath.equals(request.urlPath)) return false;
        if (!method.equals(request.method)) return false;
        if (creationTimeStamp != request.creationTimeStamp) return false;
        return id.equals(request.id);
    }

    @Override
    public int hashCode() {
        int result = urlPath.hashCode();
        // Folds the 64-bit timestamp into an int the same way Long.hashCode does.
        result = 31 * result + (int) (creationTimeStamp ^ (creationTimeStamp >>> 32));
        result = 31 * result + method.hashCode();
        result = 31 * result + id.hashCode();
        return result;
    }

    @NonNull
    @Override
    public synchronized String toString() {
        // Each header is appended with a leading comma, and delete(1, 2) then removes the first
        // comma. With no headers the string stays "{", the delete removes nothing, and the result
        // is "{}". Values of Authorization and X-ov-user-email go through
        // Utils.getStringHiddenStringValue rather than being printed directly.
        String h = "{";
        synchronized (this){
            for(String elKey: headers.keySet()){
                boolean isSensitiveHeader = "Authorization".equals(elKey) ||
                        "X-ov-user-email".equals(elKey);

                h += ("," + elKey + ": " + "\"" + (isSensitiveHeader ? Utils.getStringHiddenStringValue(headers.get(elKey)) : headers.get(elKey)) + "\"");
            }
            h = new StringBuilder(h).delete(1, 2).toString() + "}";
        }


        // Params are printed only for body requests without an image param; otherwise "BINARY" is
        // appended directly after the headers with no separator, e.g. a GET ends with "headers:
        // {…}BINARY}".
        return "{method: \"" + method +"\""+
                ", url: \"" + urlPath +"\""+
                ", creationTimeStamp: " + creationTimeStamp +
                ", headers: " + h +  (hasBodyParams() && !hasImageParam() ? ", params: " + params.toString() : "BINARY")+"}";
    }

    /**
     * Multipart binaries are recognised only by the MULTIPART_BINARY or MULTIPART_BINARIES keys in
     * object params of a POST, PUT or PATCH.
     */
    public synchronized boolean hasImageParam() {
        if(hasBodyParams() && params.isJsonObject()){
            JsonObject oParams = params.getAsJsonObject();
            return oParams.has("MULTIPART_BINARY") ||
                    oParams.has("MULTIPART_BINARIES");
        }
        return false;
    }

    /**
     * Null or array params always yield false; only object params are passed to MultipartUtility.
     */
    public synchronized boolean hasMultipartData() {
        return params != null && params.isJsonObject() &&
                MultipartUtility.hasMultipartData(params.getAsJsonObject());
    }
}
