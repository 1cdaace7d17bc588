/*
 * Feeds each new fix into a speed estimate, reports when the speed crosses the configured slow
 * threshold, and on every fix reports whether the speed changed. create sets the shared instance
 * that getInstance returns.
 */
package evlaria.controllers.monitored_objects;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.speedDetection.UserSpeed;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;

public class SpeedMonitor
{
	@NonNull
	public final ConfigProvider configurationProvider;
	/**
	 * Starts true, so the first fix at or above the threshold reports a change to not slow.
	 */
	public boolean slow = true;
	public SpeedChangedListener listener;
	public UserSpeed currentSpeed;
	public UserSpeed previousSpeed;
	public static SpeedMonitor instance;

	public static SpeedMonitor getInstance()
	{
		return instance;
	}

	public static SpeedMonitor create(SpeedChangedListener listener, @NonNull final ConfigProvider configurationProvider)
	{
		instance = new SpeedMonitor(listener, configurationProvider);
		return instance;
	}

	public SpeedMonitor(SpeedChangedListener listener,@NonNull final ConfigProvider configurationProvider)
	{
		this.listener = listener;
		this.configurationProvider = configurationProvider;
		currentSpeed = new UserSpeed();
		previousSpeed = new UserSpeed();
	}

	public void onNewLocation(@NonNull Location location, @Nullable Location lastLocation)
	{
		// The comparison below needs previous to hold the old value, so it is copied before
		// current is updated.
		previousSpeed.update(currentSpeed);
		currentSpeed.update(location, lastLocation);
		boolean slow = isSlow(getCurrentSpeedMps());
		if (slow != this.slow)
		{
			listener.onSpeedStatusChanged(slow);
			this.slow = slow;
			BringgLog.debug("SpeedMonitor", "speed level changed; is slow? : " + this.slow);
		}
		if (currentSpeed.equals(previousSpeed)) {
			listener.onSpeedSame();
		}
		else {
			listener.onSpeedChanged(currentSpeed);
		}
	}

	public boolean isSlow(float currentSpeedMps)
	{
		// The comparison is strict, so a speed exactly equal to the threshold counts as not slow.
		return currentSpeedMps < configurationProvider.getConfiguration().getLocationFrequencyConfig().getSpeedThreshold();
	}

	public boolean isCurrentSpeedSlow()
	{
		return slow;
	}

	public float getCurrentSpeedMps() {
		return currentSpeed.getMeterPerSecondSpeed();
	}
}
