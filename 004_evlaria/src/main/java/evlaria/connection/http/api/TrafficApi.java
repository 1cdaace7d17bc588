package evlaria.connection.http.api;

import org.json.JSONObject;

/**
 * Reports that the driver is stuck in traffic, or out of it.
 */
public interface TrafficApi {
    JSONObject trafficDetected(int trafficType);

    JSONObject outOfTraffic();
}
