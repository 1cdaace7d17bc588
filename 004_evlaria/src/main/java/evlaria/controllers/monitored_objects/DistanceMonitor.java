/*
 * Tracks how far location fixes are from a single destination, in bands the width of a configured
 * distance threshold, and notifies a listener when the band changes. A shared instance is set by
 * create. addDestination sets the target, and removeDestination clears it and resets the band to
 * zero. While no destination is set, fixes are ignored.
 */
package evlaria.controllers.monitored_objects;

import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationListener;

import evlaria.providers.ConfigProvider;

public class DistanceMonitor implements LocationListener
{

	public static DistanceMonitor instance;

	public int currentDistanceLevel;
	@NonNull
	public final ConfigProvider configurationProvider;
	public final DistanceChangedListener listener;

	public Location destination;


	public static DistanceMonitor getInstance()
	{
		return instance;
	}

	public static DistanceMonitor create(final DistanceChangedListener listener, @NonNull final ConfigProvider configurationProvider)
	{
		instance = new DistanceMonitor(listener, configurationProvider);
		return instance;
	}

	public DistanceMonitor(DistanceChangedListener listener, @NonNull final ConfigProvider configurationProvider)
	{
		this.listener = listener;
		this.configurationProvider = configurationProvider;
	}

	public void addDestination(double latitude, double longitude)
	{
		// Only latitude and longitude are set, and those are what distanceTo uses.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		destination = location;
	}

	public void removeDestination()
	{
		destination = null;
		// Because the band goes back to zero, a new destination reports its first band unless that
		// band is also zero.
		currentDistanceLevel = 0;
	}

	@Override
	public void onLocationChanged(Location location)
	{

		// The band is the distance divided by the threshold, truncated: 1250 m with a 500 m
		// threshold is band 2, and anything under 500 m is band 0.
		boolean newAccuracyLevel = destination != null &&
				(int) (location.distanceTo(destination) / configurationProvider.getConfiguration().getLocationFrequencyConfig().getDistanceThresholdInMeters()) != currentDistanceLevel;
		//When the destination is null we don't need to report the distance level
		if (newAccuracyLevel)
		{
			currentDistanceLevel = destination == null ? 0 : (int) (location.distanceTo(destination) / configurationProvider.getConfiguration().getLocationFrequencyConfig().getDistanceThresholdInMeters());
			listener.onDistanceLevelChanged(currentDistanceLevel);
			final String msg = "distance level to destination changed, new level: " + currentDistanceLevel;
		}
	}

	public int getCurrentDistanceLevel()
	{
		return currentDistanceLevel;
	}

	public Location getDestination()
	{
		return destination;
	}
}
