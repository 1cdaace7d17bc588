package evlaria.location.home;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.wifi.WifiDetectionResult;
import evlaria.models.Home;

/**
 * Detects a home by its Wi-Fi networks and learns them while the driver is there.
 */
public interface IHomeWifiDetector {
    void startLookingForHomeWifi(@NonNull Home home, @NonNull DetectHomeByWifiCallback callback);

    void stopLookingForHomeWifi(long homeId);

    void stopPlaceDetection();

    @Nullable
    WifiDetectionResult createHomeDetectionResult(@NonNull Home home, @Nullable Location location);

    void scheduleHomeWifiLearning(@NonNull Home home);

    void scheduleHomeWifiLearning(@NonNull String source, @NonNull Home home);
}
