/*
 * Success/error listener: success receives a JSONObject, error receives request code, error code
 * and message, plus default constants.
 */
package evlaria.connection.http.callbacks;

import org.json.JSONObject;

public interface ResponseCallback {

    int DEFAULT_RESPONSE_CODE = -1;
    String DEFAULT_MESSAGE = "";
    int DEFAULT_STATUS_CODE = 0;

    void onSuccess(JSONObject responseDataJson);

    void onError(int requestCode, int errorCode, String errorMessage);
}
