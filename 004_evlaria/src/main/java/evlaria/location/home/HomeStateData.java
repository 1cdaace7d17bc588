/*
 * Holds one home's state and times, saved to and read back from key-value storage under keys built
 * from the home id. persist writes five of the seven fields; the beacon distance and Wi-Fi result
 * are not stored, so a restored instance has them as null.
 */
package evlaria.location.home;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.wifi.WifiDetectionResult;
import evlaria.storage.kvs.KeyValueStorage;

/**
 * The state of one home with the times it was reached, its beacon last seen and it was left;
 * persisted per home id so it outlives a restart.
 */
public class HomeStateData {
    @NonNull
    public final HomeState homeState;
    public final long gotHomeTs;
    public final long sawBeaconTs;
    public final long leftHomeTs;
    public final boolean isBeacon;
    @Nullable
    public final Float distanceFromBeacon;
    @Nullable
    public final WifiDetectionResult wifiDetectionResult;

    public HomeStateData(@NonNull HomeState homeState, long gotHomeTs, long sawBeaconTs, long leftHomeTs,
                         boolean isBeacon, @Nullable Float distanceFromBeacon,
                         @Nullable WifiDetectionResult wifiDetectionResult) {
        this.homeState = homeState;
        this.gotHomeTs = gotHomeTs;
        this.sawBeaconTs = sawBeaconTs;
        this.leftHomeTs = leftHomeTs;
        this.isBeacon = isBeacon;
        this.distanceFromBeacon = distanceFromBeacon;
        this.wifiDetectionResult = wifiDetectionResult;
    }

    /** The state persisted for the home, or OUTSIDE_HOME when none was. */
    public HomeStateData(@NonNull KeyValueStorage storage, long homeId) {
        // A missing or empty string means nothing was persisted, so the home starts OUTSIDE_HOME;
        // any other value must be an exact HomeState name, since valueOf throws otherwise.
        String state = storage.getString(key("state", homeId));
        this.homeState = state == null || state.isEmpty() ? HomeState.OUTSIDE_HOME : HomeState.valueOf(state);
        this.gotHomeTs = storage.getLong(key("got_home_ts", homeId));
        this.sawBeaconTs = storage.getLong(key("saw_beacon_ts", homeId));
        this.leftHomeTs = storage.getLong(key("left_home_ts", homeId));
        this.isBeacon = storage.getBoolean(key("is_beacon", homeId), false);
        this.distanceFromBeacon = null;
        this.wifiDetectionResult = null;
    }

    public void persist(@NonNull KeyValueStorage storage, long homeId) {
        // The state is stored by enum name and read back with valueOf, so renaming a HomeState
        // constant would make values already stored unreadable.
        storage.save(key("state", homeId), homeState.name());
        storage.save(key("got_home_ts", homeId), gotHomeTs);
        storage.save(key("saw_beacon_ts", homeId), sawBeaconTs);
        storage.save(key("left_home_ts", homeId), leftHomeTs);
        storage.save(key("is_beacon", homeId), isBeacon);
    }

    @NonNull
    private static String key(@NonNull String name, long homeId) {
        // Keys are per home and per field, e.g. home 42's state lives under home_state_42_state.
        return "home_state_" + homeId + "_" + name;
    }

    @NonNull
    public HomeState getHomeState() {
        return homeState;
    }

    public boolean isInHome() {
        // Only AT_HOME counts as in home; NEAR_HOME does not.
        return homeState == HomeState.AT_HOME;
    }

    public long getGotHomeTS() {
        return gotHomeTs;
    }

    public long getSawBeaconTs() {
        return sawBeaconTs;
    }

    public long getLeftHomeTs() {
        return leftHomeTs;
    }

    @NonNull
    @Override
    public String toString() {
        return "HomeStateData{" + homeState + ", gotHomeTs=" + gotHomeTs + ", sawBeaconTs=" + sawBeaconTs
                + ", leftHomeTs=" + leftHomeTs + ", isBeacon=" + isBeacon + ", distanceFromBeacon=" + distanceFromBeacon
                + ", wifi=" + wifiDetectionResult + "}";
    }
}
