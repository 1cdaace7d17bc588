package evlaria.location.speedDetection;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The driver's speed, in meters per second, from the last two locations (or the speed a location
 * carries), and when it was measured.
 */
public class UserSpeed {
    private float meterPerSecondSpeed;
    private long time;

    public float getMeterPerSecondSpeed() {
        return meterPerSecondSpeed;
    }

    public long getTime() {
        return time;
    }

    /** The speed the location reports, else the distance from the last location over the time between them. */
    public void update(@NonNull Location location, @Nullable Location lastLocation) {
        if (location.hasSpeed()) {
            meterPerSecondSpeed = location.getSpeed();
        } else if (lastLocation != null && location.getTime() > lastLocation.getTime()) {
            meterPerSecondSpeed = location.distanceTo(lastLocation) * 1000f / (location.getTime() - lastLocation.getTime());
        } else {
            meterPerSecondSpeed = 0f;
        }
        time = location.getTime();
    }

    public void update(@NonNull UserSpeed other) {
        meterPerSecondSpeed = other.meterPerSecondSpeed;
        time = other.time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserSpeed)) return false;
        return Float.compare(((UserSpeed) o).meterPerSecondSpeed, meterPerSecondSpeed) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(meterPerSecondSpeed);
    }

    @NonNull
    @Override
    public String toString() {
        return "UserSpeed{" + meterPerSecondSpeed + " m/s at " + time + "}";
    }
}
