/*
 * Collects the inputs for a route request: origin, destination, waypoints, an API key and a set of
 * avoidance restrictions. Each setter returns the same instance, so calls can be chained.
 * Restriction codes are turned into lowercase words held in a set, and results are meant to arrive
 * through a callback with separate success and failure methods.
 */
package evlaria.controllers.routeoptimization;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import evlaria.models.Directions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleRouteOptimizer {


    /**
     * Codes accepted by addRestriction, each mapped to one word in restrictions.
     */
    public static final int RESTRICTION_TOLLS = 1;
    public static final int RESTRICTION_HIGHWAYS = 2;
    public static final int RESTRICTION_FERRIES = 3;


    public LatLng origin;
    public LatLng destination;
    public List<LatLng> wayPoints;

    public String googleApiKey;

    /**
     * Stays null until the first addRestriction call; as a set, adding the same code twice keeps
     * one entry.
     */
    public Set<String> restrictions;


    public GoogleRouteOptimizer setOrigin(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public GoogleRouteOptimizer setDestination(LatLng destination) {
        this.destination = destination;
        return this;
    }

    public GoogleRouteOptimizer setWayPoints(List<LatLng> wayPoints) {
        this.wayPoints = wayPoints;
        return this;
    }

    public GoogleRouteOptimizer setGoogleKey(String googleKey) {
        this.googleApiKey = googleKey;
        return this;
    }

    public GoogleRouteOptimizer addRestriction(int restriction) {
        // Created lazily, so even an unknown code leaves an empty, non-null set.
        if (restrictions == null) {
            restrictions = new HashSet<>();
        }

        // Codes other than 1 to 3 match no case and add nothing.
        switch (restriction) {
            case RESTRICTION_TOLLS: {
                restrictions.add("tolls");
                break;
            }
            case RESTRICTION_HIGHWAYS: {
                restrictions.add("highways");
                break;
            }
            case RESTRICTION_FERRIES: {
                restrictions.add("ferries");
                break;
            }
        }

        return this;
    }



    public interface OptimizationDoneCallback {
        void onOptimizationSuccess(@NonNull Directions directions);
        void onOptimizationFailed(@NonNull String message);
    }
}
