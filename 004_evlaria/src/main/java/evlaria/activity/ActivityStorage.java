/*
 * Persists the last, last moving and last reported activity codes, each read back with a fallback
 * the caller supplies, and provides a configured default activity.
 */
package evlaria.activity;

public interface ActivityStorage {
    void storeLastReportedActivity(int reportedActivity);
    void storeLastMovingActivity(int movingActivity);
    void storeLastActivity(int currentActivity);
    void resetCachedActivities();
    int getLastActivity(int defaultValue);
    int getLastMovingActivity(int defaultValue);
    int getLastReportedActivity(int defaultValue);
    int getDefaultActivity();
}
