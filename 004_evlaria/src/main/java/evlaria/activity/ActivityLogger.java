/*
 * Receives each processed activity result for logging: a change, a repeat, or an unknown result
 * together with the previous confidence.
 */
package evlaria.activity;

public interface ActivityLogger {
    void onActivityChanged(int currentActivity,
                           int currentActivityConfidence);
    void onSameActivity(int currentActivity,
                        int currentActivityConfidence);
    void onUnknownActivity(int prevConfidence,
                           int currentActivity,
                           int currentActivityConfidence);
}
