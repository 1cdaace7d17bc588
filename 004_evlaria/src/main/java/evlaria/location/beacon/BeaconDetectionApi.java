/*
 * Gives each beacon detection API a fixed numeric id. getById maps a stored id back to its
 * constant with a linear search over values() and returns
 * BeaconConfig.DEFAULT_BEACON_DETECTION_API for any id that no constant matches.
 */
package evlaria.location.beacon;

import evlaria.models.BeaconConfig;

public enum BeaconDetectionApi {

    ALL(0),ALT_BEACON(1),NATIVE(2),PREFER_NATIVE_WHEN_SUPPORTED_USE_ALTBEACON_OTHERWISE(3),INTENT(4);
    private final int id;

    BeaconDetectionApi(int id) {
        this.id = id;
    }

    public static BeaconDetectionApi getById(int id){
        for (BeaconDetectionApi beaconDetectionApi : BeaconDetectionApi.values()) {
            if (beaconDetectionApi.id == id){
                return beaconDetectionApi;
            }
        }

        return BeaconConfig.DEFAULT_BEACON_DETECTION_API;
    }

    public int getId() {
        return id;

    }
}
