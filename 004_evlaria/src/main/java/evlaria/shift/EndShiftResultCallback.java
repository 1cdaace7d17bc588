package evlaria.shift;

/**
 * The server's answer to an end shift request.
 */
public interface EndShiftResultCallback {
    void onSuccess();

    void onError(int httpStatus, int errorCode, String debugMessage);

    void onIrrecoverableError();
}
