/*
 * Adapts the general WifiDetector to homes by turning each home into a place id, home_ followed by
 * its id, for detection, learning and result creation. Detection and learning happen only through
 * WifiDetector; this class keeps no state of its own.
 */
package evlaria.location.home;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.wifi.WifiDetectionResult;
import evlaria.location.wifi.WifiDetector;
import evlaria.logging.BringgLog;
import evlaria.models.Home;
import evlaria.models.HomeWifiDetectionConfig;

/**
 * The Wi-Fi detector applied to homes: each home is the place "home_" + its id.
 */
public class HomeWifiDetector implements IHomeWifiDetector {
    @NonNull
    public final WifiDetector wifiDetector;

    public HomeWifiDetector(@NonNull WifiDetector wifiDetector) {
        this.wifiDetector = wifiDetector;
    }

    @NonNull
    public static String getPlaceId(@NonNull Home home) {
        return "home_" + home.getId();
    }

    @Override
    public void startLookingForHomeWifi(@NonNull Home home, @NonNull DetectHomeByWifiCallback callback) {
        // Scheduling passes the place id together with the home, while stopLookingForHomeWifi
        // cancels by the plain home id.
        wifiDetector.scheduleGotHomeDetection(getPlaceId(home), home, callback);
    }

    @Override
    public void stopLookingForHomeWifi(long homeId) {
        wifiDetector.removePendingGotHomeRequest(homeId);
    }

    @Override
    public void stopPlaceDetection() {
        wifiDetector.stopPlaceDetection();
    }

    /** Null when the home does not use Wi-Fi detection. */
    @Nullable
    @Override
    public WifiDetectionResult createHomeDetectionResult(@NonNull Home home, @Nullable Location location) {
        HomeWifiDetectionConfig config = home.getHomeWifiDetectionConfig();
        // Returns null both when the home has no Wi-Fi config and when its config has detection
        // turned off.
        if (config == null || !config.useWifiDetection()) return null;
        return wifiDetector.createDetectionForPlaceId(getPlaceId(home), config);
    }

    @Override
    public void scheduleHomeWifiLearning(@NonNull Home home) {
        // The one-argument form tags the learning request with the source got_home.
        scheduleHomeWifiLearning("got_home", home);
    }

    @Override
    public void scheduleHomeWifiLearning(@NonNull String source, @NonNull Home home) {
        HomeWifiDetectionConfig config = home.getHomeWifiDetectionConfig();
        // Learning is skipped silently for homes without Wi-Fi detection, the same test
        // createHomeDetectionResult uses.
        if (config == null || !config.useWifiDetection()) return;
        BringgLog.debug("WIFI", "learn home wifi from " + source + ", home=" + home.getId());
        wifiDetector.schedulePlaceWifiLearning(config, getPlaceId(home));
    }
}
