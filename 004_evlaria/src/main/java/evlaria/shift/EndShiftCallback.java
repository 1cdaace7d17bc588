package evlaria.shift;

/**
 * Outcome of an end shift request.
 */
public interface EndShiftCallback {
    void onEndShiftSuccess();

    void onEndShiftFailure(int errorType);

    /** The request is queued and is sent again when the network allows. */
    void onEndShiftRetryLater();
}
