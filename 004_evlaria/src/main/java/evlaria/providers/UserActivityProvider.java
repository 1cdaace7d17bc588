/*
 * Reports the current user activity, its confidence level and when the activity last changed.
 */
package evlaria.providers;

public interface UserActivityProvider {

    int getCurrentUserActivity();

    int getCurrentActivityConfidenceLevel();

    long getLastTimeActivityChanged();

}
