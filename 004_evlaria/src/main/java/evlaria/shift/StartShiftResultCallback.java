/*
 * Reports the outcome of a shift start. A failure carries one of the int codes declared here, from
 * -1 for a general error to 5, which combines the distance and time-of-day conditions.
 */
package evlaria.shift;

public interface StartShiftResultCallback {

    public final static int RESULT_CODE_GENERAL_ERROR = -1;
    public final static int RESULT_CODE_ONGOING_ALREADY_EXISTS = 1;
    public final static int RESULT_CODE_ANOTHER_DEVICE = 2;
    public final static int RESULT_CODE_DISTANCE_FROM_WORKPLACE = 3;
    public final static int RESULT_CODE_TIME_OF_DAY = 4;
    public final static int RESULT_CODE_DISTANCE_TO_WORKPLACE_AND_TIME_OF_DAY = 5;

    void onShiftStarted();

    void onShiftStartFailed(int code);
}
