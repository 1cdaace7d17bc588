/*
 * Sorts the accuracy radius of incoming location fixes into four levels and notifies a listener
 * only when the level changes. One shared instance is built through create and read back through
 * getInstance, so create must run before getAccuracyLevelAsString, which dereferences that
 * instance. The current level starts at zero, which matches no level constant, so the first
 * non-null fix always reports a change.
 */
package evlaria.controllers.monitored_objects;

import android.location.Location;

import androidx.annotation.Nullable;

import com.google.android.gms.location.LocationListener;

public class AccuracyMonitor implements LocationListener
{
	public static final int ACCURACY_LEVEL_BEST = 1;
	public static final int ACCURACY_LEVEL_GOOD = 2;
	public static final int ACCURACY_LEVEL_AVERAGE = 3;
	public static final int ACCURACY_LEVEL_BAD = 4;

	public static final float ACCURACY_LEVEL_THRESHOLD_BEST = 40;
	public static final float ACCURACY_LEVEL_THRESHOLD_GOOD = 100;
	public static final float ACCURACY_LEVEL_THRESHOLD_AVERAGE = 300;

	public static AccuracyMonitor instance;

	public final AccuracyChangedListener listener;

	public static AccuracyMonitor getInstance()
	{
		return instance;
	}

	public int currentAccuracyLevel;

	public AccuracyMonitor(AccuracyChangedListener listener)
	{
		this.listener = listener;
	}

	public static String getAccuracyLevelAsString()
	{
		String res;

		// Level zero, before any fix has been seen, falls through to the unknown label.
		switch (getInstance().currentAccuracyLevel)
		{

			case ACCURACY_LEVEL_BEST:
				res = "0-40";
				break;
			case ACCURACY_LEVEL_GOOD:
				res = "40-100";
				break;
			case ACCURACY_LEVEL_AVERAGE:
				res = "100-300";
				break;
			case ACCURACY_LEVEL_BAD:
				res = "300+";
				break;
			default:
				res = "unknown";
				break;
		}
		return res;
	}



	public static void create(AccuracyChangedListener listener)
	{
		instance = new AccuracyMonitor(listener);
	}

	@Override
	public void onLocationChanged(@Nullable Location location)
	{
		if (location == null)
			return;

		int newAccuracyLevel = getAccuracyLevel(location.getAccuracy());
		if (newAccuracyLevel != currentAccuracyLevel)
		{
			currentAccuracyLevel = newAccuracyLevel;
			listener.onAccuracyLevelChanged(newAccuracyLevel);
		}

	}

	/**
	 * Thresholds are inclusive upper bounds checked in ascending order: 40 gives BEST, 40.5 gives
	 * GOOD, 300 gives AVERAGE and 300.1 gives BAD.
	 */
	public int getAccuracyLevel(float accuracy)
	{
		int accuracyLevel;
		if (accuracy <= ACCURACY_LEVEL_THRESHOLD_BEST)
		{
			accuracyLevel = ACCURACY_LEVEL_BEST;
		}
		else if (accuracy <= ACCURACY_LEVEL_THRESHOLD_GOOD)
		{
			accuracyLevel = ACCURACY_LEVEL_GOOD;

		}
		else if (accuracy <= ACCURACY_LEVEL_THRESHOLD_AVERAGE)
		{
			accuracyLevel = ACCURACY_LEVEL_AVERAGE;
		}
		else
		{
			accuracyLevel = ACCURACY_LEVEL_BAD;
		}
		return accuracyLevel;
	}
}
