package evlaria.providers;

import org.json.JSONObject;

/**
 * errorCode passed to onDepositSubmitError is the server's result code, such as the constants
 * below, or -1 when the server gives none (e.g. a network error).
 */
public interface SubmitDepositCallback {

    int ERROR_CODE_INVALID_DATA = 1;
    int ERROR_CODE_NOT_ALLOWED = 2;

    void onDepositSubmitted(JSONObject response);

    void onDepositSubmitError(long id, int errorCode);
}
