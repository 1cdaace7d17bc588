/*
 * Callback that receives the new distance band to the current destination.
 */
package evlaria.controllers.monitored_objects;

public interface DistanceChangedListener
{

	void onDistanceLevelChanged(int level);
}
