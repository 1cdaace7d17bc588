/*
 * Holds one home base in final fields set by the constructor: the home point, its area polygons,
 * and the beacon and Wi-Fi settings used to detect arrival. The polygon list drives the derived
 * values: isPolygonEnabled is true when at least one polygon exists, and getSafePolygonRadius
 * passes the first polygon and the home point to PolygonUtils. Beacon matching walks the
 * BeaconConfig's id list.
 */
package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.util.PolygonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A home base of the driver's team: its point, the polygons of its area, and how it is detected
 * (beacons, Wi-Fi).
 */
public class Home {
    private final long id;
    private final double lat;
    private final double lng;
    @NonNull
    private final List<List<Coordinates>> polygonList;
    @NonNull
    private final BeaconConfig beaconConfig;
    @Nullable
    private final HomeWifiDetectionConfig homeWifiDetectionConfig;

    public Home(long id, double lat, double lng, @Nullable List<List<Coordinates>> polygonList,
                @NonNull BeaconConfig beaconConfig, @Nullable HomeWifiDetectionConfig homeWifiDetectionConfig) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        // A null polygon list becomes an empty one, so getPolygonList never returns null and
        // isPolygonEnabled reads false instead of throwing.
        this.polygonList = polygonList == null ? new ArrayList<>() : polygonList;
        this.beaconConfig = beaconConfig;
        this.homeWifiDetectionConfig = homeWifiDetectionConfig;
    }

    public long getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @NonNull
    public List<List<Coordinates>> getPolygonList() {
        return polygonList;
    }

    public boolean isPolygonEnabled() {
        return !polygonList.isEmpty();
    }

    /** The radius of the circle around the home point that holds its first polygon, in meters. */
    public int getSafePolygonRadius() {
        // Without polygons this returns 0 early, since get(0) on an empty list would throw.
        if (!isPolygonEnabled()) return 0;
        return PolygonUtils.createPolygonAroundCenter(polygonList.get(0), lat, lng).radius;
    }

    @NonNull
    public BeaconConfig getBeaconConfig() {
        return beaconConfig;
    }

    public boolean isBeaconEnabled() {
        // A config that is switched on but lists no beacon ids counts as off, because no beacon
        // could ever match.
        return beaconConfig.isEnabled() && !beaconConfig.getBeaconIds().isEmpty();
    }

    public boolean hasBeaconId(@Nullable String beaconId) {
        if (beaconId == null) return false;
        for (String id : beaconConfig.getBeaconIds()) {
            // Ids compare without case, so "ab12" matches "AB12".
            if (id.equalsIgnoreCase(beaconId)) return true;
        }
        return false;
    }

    @Nullable
    public HomeWifiDetectionConfig getHomeWifiDetectionConfig() {
        return homeWifiDetectionConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Home)) return false;
        Home home = (Home) o;
        // Equality leaves out the Wi-Fi config and compares only id, point, polygons and beacon
        // config.
        return id == home.id && Double.compare(home.lat, lat) == 0 && Double.compare(home.lng, lng) == 0
                && polygonList.equals(home.polygonList) && beaconConfig.equals(home.beaconConfig);
    }

    @Override
    public int hashCode() {
        // Hashes id and point, a subset of what equals compares, so equal homes still share a
        // hash.
        return Objects.hash(id, lat, lng);
    }

    @NonNull
    @Override
    public String toString() {
        return "Home{id=" + id + ", lat=" + lat + ", lng=" + lng + ", polygons=" + polygonList.size() + '}';
    }
}
