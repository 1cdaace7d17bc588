package evlaria.shift;

/**
 * Decides whether a shift may start now.
 */
public interface ShiftPreconditionsChecker {
    int PRECONDITIONS_MET = 0;

    /**
     * @return {@link #PRECONDITIONS_MET}, or the shift start result code that refuses the start
     */
    int checkStartShiftPreconditions();
}
