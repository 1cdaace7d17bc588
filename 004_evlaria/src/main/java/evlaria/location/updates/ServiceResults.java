/*
 * Int result codes; LocationAwareService reports RESULT_NONE and RESULT_ERROR through
 * onLocationError.
 */
package evlaria.location.updates;

public class ServiceResults {

    public static final int RESULT_OK = 0;
    public static final int RESULT_NONE = -1;
    public static final int RESULT_ERROR = -2;
}
