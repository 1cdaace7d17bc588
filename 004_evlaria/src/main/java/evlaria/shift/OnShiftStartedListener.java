package evlaria.shift;

/**
 * Told once the shift and the logic that runs during it have started.
 */
public interface OnShiftStartedListener {
    void onShiftStarted();
}
