/*
 * Response handler that only logs. A success logs the response JSON; an error logs the status
 * code, response code and message. Neither path calls anything else or changes any state.
 */
package app.form;

import evlaria.actions.UserStateActionSubmitter;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.logging.BringgLog;

import org.json.JSONObject;

/**
 * Callback for the start shift form submission.
 */
public class FormSubmitResponseCallback implements ResponseCallback {
    public FormSubmitResponseCallback(final UserStateActionSubmitter userStateActionSubmitter) {

    }

    @Override
    public void onSuccess(final JSONObject response) {
        BringgLog.info("UserStateActionSubmitter", "submitFormValues(): response = " + response);
    }

    @Override
    public void onError(final int statusCode, final int responseCode, final String message) {
        BringgLog.error("start shift form submission error", "status code = " + statusCode + ", responseCode=" + responseCode + ", message=" + message);
    }
}
