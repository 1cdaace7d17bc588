package evlaria.location.home;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.Home;

import java.util.List;

/** Whether the driver is inside any of their homes (home geofence, Wi-Fi or beacon). */
public interface HomeStateProvider {
    boolean isInAnyHome();

    boolean isInHome(long homeId);

    @NonNull
    List<Home> getHomeList();

    boolean isWithinHomeRadius(@NonNull Location location);

    @Nullable
    Float getDistanceToHome(@NonNull Home home, @Nullable Location currentLocation);
}
