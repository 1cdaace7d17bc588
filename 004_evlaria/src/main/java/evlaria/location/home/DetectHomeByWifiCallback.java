package evlaria.location.home;

/**
 * Told once a home's Wi-Fi network is found.
 */
public interface DetectHomeByWifiCallback {
    void homeNetworkFound();
}
