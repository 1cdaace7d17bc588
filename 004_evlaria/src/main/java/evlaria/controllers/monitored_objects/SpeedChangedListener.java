/*
 * Receives changes between slow and not slow and, for each fix, either the updated speed or a
 * same-speed notice.
 */
package evlaria.controllers.monitored_objects;

import androidx.annotation.NonNull;

import evlaria.location.speedDetection.UserSpeed;

public interface SpeedChangedListener
{

	void onSpeedStatusChanged(boolean slow);

	void onSpeedChanged(@NonNull UserSpeed currentSpeed);

	void onSpeedSame();
}
