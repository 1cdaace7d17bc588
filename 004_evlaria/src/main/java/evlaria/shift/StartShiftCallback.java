package evlaria.shift;

/**
 * Outcome of a shift start that waits for the server's approval.
 */
public interface StartShiftCallback {
    void onShiftStarted();

    /**
     * The server refused because a shift is already open (here or on another device); starting
     * again with forceNewShift replaces it.
     */
    void onShiftStartFailedWithOptionToForceNewShift(boolean forceNewShift, int errorCode);

    void onShiftStartFailed(int errorCode);
}
