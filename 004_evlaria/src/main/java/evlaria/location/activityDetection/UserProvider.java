/*
 * Provides the numeric identifier of the current user.
 */
package evlaria.location.activityDetection;

public interface UserProvider {
    long getUserId();
}
