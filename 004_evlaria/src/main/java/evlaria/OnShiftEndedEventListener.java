package evlaria;

/**
 * Told when the shift has ended, on this device or remotely.
 */
public interface OnShiftEndedEventListener {
    void onShiftEnded();
}
