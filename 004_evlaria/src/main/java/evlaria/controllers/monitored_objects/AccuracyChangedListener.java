/*
 * Callback that receives the new accuracy level whenever the monitor's bucket changes.
 */
package evlaria.controllers.monitored_objects;

public interface AccuracyChangedListener
{
	void onAccuracyLevelChanged(int newAccuracyLevel);
}
