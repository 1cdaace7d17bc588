package evlaria.shift;

/**
 * Told about the server's answers to an end shift request.
 */
public interface OnShiftEndListener {
    void onEndShiftApproved();

    void onWaitingForEndShiftResponse();
}
