/*
 * Geometry helpers for polygons given as lists of latitude/longitude vertices. JSON arrays are
 * parsed into vertex lists, and a polygon is reduced to a centre plus radius for circle-style use.
 * Containment uses an even-odd crossing test. The accuracy-aware check runs that test on the
 * target and on four points offset around it, and accepts when enough of them fall inside.
 */
package evlaria.util;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.models.Coordinates;
import evlaria.models.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PolygonUtils {

    @NonNull
    public static List<List<Coordinates>> generatePolygonList(@Nullable JSONArray jsonArray) {
        List<List<Coordinates>> polygonList = new ArrayList<>();
        if (jsonArray == null) {
            return polygonList;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            List<Coordinates> coordinatesList = Coordinates.parseToCoordinateList(jsonArray.optJSONArray(i));
            if (coordinatesList != null && !coordinatesList.isEmpty()) {
                polygonList.add(coordinatesList);
            }
        }
        return polygonList;
    }

    /**
     * The radius is measured from the computed centroid and not from the defaults, unless the list
     * is null or empty, in which case the defaults become the centre and the radius is 0.
     */
    public static Polygon createPolygonAroundCenter(List<Coordinates> polygonCoordinates, double defaultLatitude, double defaultLongitude) {
        double[] polygonCenter = centroid(polygonCoordinates, defaultLatitude, defaultLongitude);
        // The cast truncates toward zero, so a farthest vertex at 152.9 gives a radius of 152.
        int polygonRadius = (int) calculatePolygonRadius(polygonCoordinates, defaultLatitude, defaultLongitude);

        return new Polygon(polygonCenter, polygonRadius);
    }

    /**
     * Each vertex is turned into a unit vector on a sphere, the vectors are averaged, and the mean
     * is turned back into degrees. This keeps vertices on both sides of the ±180 longitude line
     * near each other instead of averaging to longitude 0.
     */
    public static double[] centroid(List<Coordinates> coordinatesList, double defaultLatitude, double defaultLongitude) {
        double[] returnCentroid = new double[2];
        returnCentroid[0] = defaultLatitude;
        returnCentroid[1] = defaultLongitude;

        if (coordinatesList == null || coordinatesList.isEmpty() || coordinatesList.size() == 0) {
            return returnCentroid;
        }

        double x = 0;
        double y = 0;
        double z = 0;

        for (int i = 0; i < coordinatesList.size(); i++) {
            double latitude = coordinatesList.get(i).lat * Math.PI / 180;
            double longitude = coordinatesList.get(i).lng * Math.PI / 180;

            x += Math.cos(latitude) * Math.cos(longitude);
            y += Math.cos(latitude) * Math.sin(longitude);
            z += Math.sin(latitude);
        }

        double total = coordinatesList.size();

        x = x / total;
        y = y / total;
        z = z / total;

        // For the two points (0, 10) and (0, 20), the mean is x = (cos10° + cos20°)/2 and y =
        // (sin10° + sin20°)/2, which gives a longitude of 15° and a latitude of 0°.
        double centralLongitude = Math.atan2(y, x);
        double centralSquareRoot = Math.sqrt(x * x + y * y);
        double centralLatitude = Math.atan2(z, centralSquareRoot);

        returnCentroid[0] = centralLatitude * 180 / Math.PI;
        returnCentroid[1] = centralLongitude * 180 / Math.PI;

        return returnCentroid;
    }

    /**
     * Treats each vertex pair (j, i) as an edge, with j starting at the last vertex so the closing
     * edge is included. An edge toggles the result when it straddles the target longitude and the
     * target lies south of the edge at that longitude. An empty list returns false.
     */
    public static boolean polygonContains(List<Coordinates> coordinatesList, double targetLatitude, double targetLongitude) {
        boolean result = false;
        for (int i = 0, j = coordinatesList.size() - 1; i < coordinatesList.size(); j = i++) {
            if (((coordinatesList.get(i).lng > targetLongitude) != (coordinatesList.get(j).lng > targetLongitude)) &&
                    (targetLatitude < (coordinatesList.get(j).lat - coordinatesList.get(i).lat) * (targetLongitude - coordinatesList.get(i).lng) / (coordinatesList.get(j).lng - coordinatesList.get(i).lng) + coordinatesList.get(i).lat)) {
                result = !result;
            }
        }

        return result;
    }

    /**
     * Counts up to five points inside: the target itself plus four offsets at bearings 0, 90, 180
     * and 270, each usedAccuracy away. With accuracy 20 and divider 4, the offsets lie 5 away. If
     * three points are inside and the required count is 2, the result is true.
     */
    public static boolean polygonContainsWithAccuracy(List<Coordinates> coordinatesList, double targetLatitude, double targetLongitude, float accuracy, int numberOfCoordinates, double minimalAccuracyDivider) {
        // A divider larger than the accuracy is replaced by 1. With accuracy 3 and divider 4, the
        // offset distance stays 3 instead of shrinking to 0.75.
        if (minimalAccuracyDivider <= 0 || minimalAccuracyDivider > accuracy) {
            minimalAccuracyDivider = 1;
        }

        final float usedAccuracy = (float) (accuracy / minimalAccuracyDivider);

        double angle = 0;
        int insidePoints = 0;
        for (int i = 0; i < 4; i++) {
            double[] derivedPosition = calculateDerivedPosition(targetLatitude, targetLongitude, usedAccuracy, angle);
            if (polygonContains(coordinatesList, derivedPosition[0], derivedPosition[1])) {
                insidePoints++;
            }
            angle = angle + 90;
        }

        if (polygonContains(coordinatesList, targetLatitude, targetLongitude)) {
            insidePoints++;
        }

        BringgLog.debug("PolygonUtils", "number of points inside polygon: " + insidePoints + " lat = " + targetLatitude + " lng = " + targetLongitude + " accuracy = " + usedAccuracy);

        // A required count above 4 or equal to 0 falls back to 2. A negative count is kept, and
        // any insidePoints value then meets it.
        if (numberOfCoordinates > 4 || numberOfCoordinates == 0) {
            numberOfCoordinates = 2;
        }

        return insidePoints >= numberOfCoordinates;
    }

    public static boolean isLocationInsidePolygon(@NonNull List<Coordinates> polygon, Location location, int numOfMinCoordinatesInsidePolygon, double polygonAccuracyDivider) {
        return polygonContainsWithAccuracy(polygon, location.getLatitude(), location.getLongitude(), location.getAccuracy(), numOfMinCoordinatesInsidePolygon, polygonAccuracyDivider);
    }


    @SuppressWarnings("WeakerAccess")
    public static double[] calculateDerivedPosition(double latitude, double longitude, float accuracy, double angle) {
        final double EARTH_RADIUS = 6372797.6;

        double distance = accuracy;
        double bearing = angle * (Math.PI / 180);

        double distanceRadiance = distance / EARTH_RADIUS;

        double startLat = (Math.PI / 180) * latitude;
        double startLng = (Math.PI / 180) * longitude;

        double endLat = Math.asin(
                Math.sin(startLat) * Math.cos(distanceRadiance) +
                        Math.cos(startLat) * Math.sin(distanceRadiance) * Math.cos(bearing));

        double endLon = startLng + Math.atan2(
                Math.sin(bearing) * Math.sin(distanceRadiance) * Math.cos(startLat),
                Math.cos(distanceRadiance) - Math.sin(startLat) * Math.sin(endLat));

        return new double[]{
                endLat * 180 / Math.PI,
                endLon * 180 / Math.PI
        };
    }

    /**
     * Returns the largest distance from the centre to any vertex, or 0 for a null or empty list.
     */
    public static float calculatePolygonRadius(List<Coordinates> polygonCoordinates, double centerLat, double centerLng) {
        float maxDistance = 0;
        if (polygonCoordinates == null || polygonCoordinates.isEmpty()) {
            return maxDistance;
        }
        for (Coordinates coordinates : polygonCoordinates) {
            float distance = LocationUtil.distanceBetween(coordinates.lat, coordinates.lng, centerLat, centerLng);

            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }
        return maxDistance;
    }
}
