/*
 * Holds one merchant record read from JSON: its identity, contact details, location, a beta flag,
 * home-area polygons and a nested set of home check-in and polygon tuning values. The JSON
 * constructor reads the top-level fields and passes them to the plain constructor. That
 * constructor builds the polygon list through PolygonUtils and a default config; the JSON
 * constructor then replaces the config with one read from the same JSON object. MerchantConfig
 * falls back to a DEFAULT_ constant for each key that is absent or cannot be read as a number.
 */
package evlaria.models;

import androidx.annotation.NonNull;

import evlaria.util.PolygonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Merchant {
    /**
     * Keys read only by MerchantConfig, and read from the top level of the merchant JSON rather
     * than from a nested object.
     */
    private static final String PARAM_NAME_HOME_WORST_CHECK_IN_ACCURACY = "home_checkin_worst_allowed_accuracy";
    private static final String PARAM_NAME_HOME_WORST_CHECKOUT_ACCURACY = "home_checkout_worst_allowed_accuracy";
    private static final String PARAM_NAME_HOME_ACCURACY_RETRIES = "home_accuracy_retries";
    private static final String PARAM_NAME_NUM_OF_MIN_COORDINATES_INSIDE_POLYGON = "min_coordinates_inside_polygon";
    private static final String PARAM_NAME_HOME_INVALID_ACCURACY = "home_invalid_accuracy";
    private static final String PARAM_NAME_HOME_POLYGON_CHECK_RETRIES = "home_polygon_check_retries";
    private static final String PARAM_NAME_POLYGON_ACCURACY_DIVIDER = "polygon_accuracy_divider";

    public static final String PARAM_NAME_ID = "id";
    public static final String PARAM_NAME_NAME = "name";
    public static final String PARAM_NAME_PHONE = "phone";
    public static final String PARAM_NAME_LATITUDE = "lat";
    public static final String PARAM_NAME_LONGITUDE = "lng";
    public static final String PARAM_NAME_BETA = "beta";
    public static final String PARAM_NAME_HOME_AREA = "home_area";

    /**
     * Fallback values used by MerchantConfig when a key is missing; the field-based Merchant
     * constructor gets every one of them by passing an empty JSONObject.
     */
    public static final int DEFAULT_HOME_WORST_CHECKIN_ACCURACY = 30;
    public static final int DEFAULT_HOME_WORST_CHECKOUT_ACCURACY = 30;
    public static final int DEFAULT_HOME_ACCURACY_RETRIES = 5;
    public static final int DEFAULT_NUM_OF_MIN_COORDINATE_INSIDE_POLYGON = 2;
    public static final int DEFAULT_PARAM_NAME_HOME_INVALID_ACCURACY = 100;
    public static final int DEFAULT_HOME_NUM_OF_POLYGON_RETRIES = 5;
    public static final int DEFAULT_POLYGON_ACCURACY_DIVIDER = 1;

    public long id;
    public String name;
    public String phone;
    public double lat;
    public double lng;
    private boolean beta;
    private List<List<Coordinates>> polygonList;
    public MerchantConfig merchantConfig;

    /**
     * Receives a null home_area_array when the JSON has no array under home_area, since
     * optJSONArray yields null in that case.
     */
    public Merchant(long id, String name, String phone, double lat, double lng, boolean beta,
                    JSONArray home_area_array) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.lat = lat;
        this.lng = lng;
        this.beta = beta;
        this.polygonList = PolygonUtils.generatePolygonList(home_area_array);
        // An empty JSONObject makes every MerchantConfig value its default; the JSON constructor
        // overwrites this config right afterwards.
        this.merchantConfig = new MerchantConfig(new JSONObject());
    }

    public Merchant(@NonNull JSONObject merchantJson) throws JSONException {
        // Only getLong can throw here, when id is missing or not a number. A missing name or phone
        // becomes an empty string, and a missing lat or lng becomes NaN. A JSON null phone comes
        // back from optString as the text "null", so it is mapped to an empty string. An explicit
        // null or a missing beta key both count as false.
        this(merchantJson.getLong(PARAM_NAME_ID),
             merchantJson.optString(PARAM_NAME_NAME),
             merchantJson.optString(PARAM_NAME_PHONE).equals(JSONObject.NULL.toString()) ?
                     "" : merchantJson.optString(PARAM_NAME_PHONE),
             merchantJson.optDouble(PARAM_NAME_LATITUDE),
             merchantJson.optDouble(PARAM_NAME_LONGITUDE),
             merchantJson.opt(PARAM_NAME_BETA) != JSONObject.NULL
                     && merchantJson.optBoolean(PARAM_NAME_BETA),
             merchantJson.optJSONArray(PARAM_NAME_HOME_AREA));
        // Must follow this(...), because it replaces the default config set there with values read
        // from the same top-level JSON object.
        this.merchantConfig = new MerchantConfig(merchantJson);
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isBeta() {
        return beta;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getId() {
        return id;
    }

    public MerchantConfig getMerchantConfig() {
        return merchantConfig;
    }

    /**
     * Returns the stored reference itself, so every caller sees the same list.
     */
    public List<List<Coordinates>> getPolygonList() {
        return polygonList;
    }

    /**
     * Leaves out the polygon list and the config, so two merchants that differ only in those print
     * alike.
     */
    @Override
    public String toString() {
        return "{id: " + id + ",name: " + name + ",beta: " + beta + ",lat: " + lat + ",lng: " + lng
                + ",phone: " + phone + "}";
    }

    /**
     * Immutable once built: its fields are private and have no setters, and each value comes
     * either from the merchant JSON's top level or from a DEFAULT_ constant.
     */
    public static class MerchantConfig {
        private int homeWorstCheckInAccuracyAllowed;
        private int homeWorstCheckoutAccuracyAllowed;
        private int homeMaxAccuracyRetries;
        private int homeAccuracyToDiscard;
        private int numOfMinCoordinatesInsidePolygon;
        private int homePolygonCheckRetries;
        private double polygonAccuracyDivider;

        public MerchantConfig(JSONObject merchantJson) {
            // Arguments follow the int constructor's parameter order, with the minimum-coordinates
            // value fourth and the invalid-accuracy value fifth. Both are ints, so swapping them
            // would compile and silently mix them up. optInt also converts numeric strings, so
            // "40" gives 40, while a non-numeric value gives the default.
            this(
                    merchantJson.optInt(PARAM_NAME_HOME_WORST_CHECK_IN_ACCURACY,
                                        DEFAULT_HOME_WORST_CHECKIN_ACCURACY),
                    merchantJson.optInt(PARAM_NAME_HOME_WORST_CHECKOUT_ACCURACY,
                                        DEFAULT_HOME_WORST_CHECKOUT_ACCURACY),
                    merchantJson.optInt(PARAM_NAME_HOME_ACCURACY_RETRIES,
                            DEFAULT_HOME_ACCURACY_RETRIES),
                    merchantJson.optInt(PARAM_NAME_NUM_OF_MIN_COORDINATES_INSIDE_POLYGON,
                            DEFAULT_NUM_OF_MIN_COORDINATE_INSIDE_POLYGON),
                    merchantJson.optInt(PARAM_NAME_HOME_INVALID_ACCURACY,
                            DEFAULT_PARAM_NAME_HOME_INVALID_ACCURACY),
                    merchantJson.optInt(PARAM_NAME_HOME_POLYGON_CHECK_RETRIES,
                            DEFAULT_HOME_NUM_OF_POLYGON_RETRIES),
                    merchantJson.optDouble(PARAM_NAME_POLYGON_ACCURACY_DIVIDER,
                            DEFAULT_POLYGON_ACCURACY_DIVIDER)
            );
        }

        /**
         * homeAccuracyToDiscard comes after numOfMinCoordinatesInsidePolygon here, unlike the
         * field order, so positional callers must follow this parameter list.
         */
        public MerchantConfig(int homeWorstCheckInAccuracyAllowed,
                               int homeWorstCheckoutAccuracyAllowed, int homeMaxAccuracyRetries,
                               int numOfMinCoordinatesInsidePolygon, int homeAccuracyToDiscard, int homePolygonCheckRetries, double polygonAccuracyDivider) {
            this.homeWorstCheckInAccuracyAllowed = homeWorstCheckInAccuracyAllowed;
            this.homeWorstCheckoutAccuracyAllowed = homeWorstCheckoutAccuracyAllowed;
            this.homeMaxAccuracyRetries = homeMaxAccuracyRetries;
            this.numOfMinCoordinatesInsidePolygon = numOfMinCoordinatesInsidePolygon;
            this.homeAccuracyToDiscard = homeAccuracyToDiscard;
            this.homePolygonCheckRetries = homePolygonCheckRetries;
            this.polygonAccuracyDivider = polygonAccuracyDivider;
        }

        public int getHomeWorstCheckInAccuracyAllowed() {
            return homeWorstCheckInAccuracyAllowed;
        }

        public int getHomeWorstCheckoutAccuracyAllowed() {
            return homeWorstCheckoutAccuracyAllowed;
        }

        public int getHomeMaxAccuracyRetries() {
            return homeMaxAccuracyRetries;
        }

        public int getHomeAccuracyToDiscard() {
            return homeAccuracyToDiscard;
        }

        public int getNumOfMinCoordinatesInsidePolygon() {
            return numOfMinCoordinatesInsidePolygon;
        }

        public int getHomePolygonCheckRetries() {
            return homePolygonCheckRetries;
        }

        /**
         * Defaults to 1.0, widened from the int DEFAULT_POLYGON_ACCURACY_DIVIDER when the key is
         * absent.
         */
        public double getPolygonAccuracyDivider() {
            return polygonAccuracyDivider;
        }
    }
}
