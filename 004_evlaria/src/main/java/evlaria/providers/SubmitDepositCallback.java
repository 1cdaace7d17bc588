package evlaria.providers;

import org.json.JSONObject;

/**
 * errorCode values passed to onDepositSubmitError are the constants below.
 */
public interface SubmitDepositCallback {

    int ERROR_CODE_INVALID_DATA = 1;
    int ERROR_CODE_NOT_ALLOWED = 2;

    void onDepositSubmitted(JSONObject response);

    void onDepositSubmitError(long id, int errorCode);
}
