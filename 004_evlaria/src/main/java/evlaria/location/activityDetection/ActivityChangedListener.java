/*
 * Receives activity updates, split into changed and repeated activity types.
 */
package evlaria.location.activityDetection;

public interface ActivityChangedListener {
    boolean onActivityChanged(int activityType, int confidence);

    boolean onSameActivity(int currentActivity, int confidence);
}
