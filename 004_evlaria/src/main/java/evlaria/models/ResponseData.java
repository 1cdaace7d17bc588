/*
 * Carries an HTTP WrappedResponse with the request path and optional context, such as a task id, a
 * JSON key and extra text. Callers can read these later alongside the response.
 */
package evlaria.models;

import evlaria.connection.http.models.WrappedResponse;

public class ResponseData {
    private WrappedResponse response;
    private String path;
    private String keyInJson;
    /**
     * Stays 0 when built with the path-and-key constructor unless setTaskId is called.
     */
    private long taskId;
    /**
     * Set only through setExtraData. Every constructor leaves it null.
     */
    private String extraData;

    public ResponseData(WrappedResponse response, String path, String keyInJson) {
        this.response = response;
        this.path = path;
        this.keyInJson = keyInJson;
    }

    public ResponseData(WrappedResponse response, String path, long taskId) {
        this.response = response;
        this.path = path;
        this.taskId = taskId;
    }

    public ResponseData(WrappedResponse response, String path, long taskId, String keyInJson) {
        this.response = response;
        this.path = path;
        this.taskId = taskId;
        this.keyInJson = keyInJson;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getPath() {
        return path;
    }

    public String getKeyInJson() {
        return keyInJson;
    }

    public WrappedResponse getResponse() {
        return response;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
