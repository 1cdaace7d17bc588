/*
 * Forwards beacon events to an AnalyticsApi on the IntentService worker thread. The static
 * starters store the first non-null api in a shared static field and pack the event into intent
 * extras. onHandleIntent unpacks those extras and calls one of two AnalyticsApi report methods,
 * and clear queues an intent that nulls the field. Because intents run in order, a report started
 * after clear but before it runs finds the field null and only logs an error.
 */
package evlaria.location.beacon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import evlaria.connection.http.api.AnalyticsApi;
import evlaria.logging.DriverSDKLogger;

import java.io.Serializable;

public class BeaconReportService extends IntentService {

    public static final String EXTRA_PARAM_BEACON_ID = "extra_beacon_id";
    public static final String EXTRA_PARAM_TYPE = "extra_type";


    public static final String ACTION_REPORT_BEACON_EVENT_TO_ANALYTICS_API = "com.example.client.services.action._REPORT_BEACON_EVENT_TO_ANALYTICS_API";
    public static final String ACTION_REPORT_BEACON_EVENT_TO_BEACONS_API = "com.example.client.services.action._REPORT_BEACON_EVENT_TO_BEACONS_API";
    private static final String ACTION_CLEAR = "com.example.client.services.action.CLEAR";

    /**
     * Shared by all calls and set only while null, so a different api passed later is ignored
     * until a clear intent has run.
     */
    private static AnalyticsApi analyticsApi;


    /**
     * Double and Float go in as Serializable extras and Location as a Parcelable, so null values
     * travel through as missing extras.
     */
    public static void startActionReportBeaconEventToAnalyticsApi(Context context, AnalyticsApi api, int type, String beaconId,
                                                                  boolean isInHome, boolean isNearHome, Double distance, Location location, Float distanceToHomeInMeters) {
        if (analyticsApi == null) {
            analyticsApi = api;
        }

        Intent intent = new Intent(context, BeaconReportService.class)
                .setAction(ACTION_REPORT_BEACON_EVENT_TO_ANALYTICS_API)
                .putExtra(EXTRA_PARAM_BEACON_ID, beaconId)
                .putExtra(EXTRA_PARAM_TYPE, type)
                .putExtra("extra_in_home", isInHome)
                .putExtra("extra_near_home", isNearHome)
                .putExtra("extra_distance", distance)
                .putExtra("extra_location", location)
                .putExtra("extra_distance_home", distanceToHomeInMeters);

        // startService queues the intent, and onHandleIntent handles it later on the worker
        // thread.
        context.startService(intent);
    }

    /**
     * Same extras as the analytics variant; only the action differs, which selects the other
     * AnalyticsApi method.
     */
    public static void startActionReportBeaconEventToBeaconsApi(Context context, AnalyticsApi api, int type, String beaconId,
                                                                boolean isInHome, boolean isNearHome, Double distance, Location location, Float distanceToHomeInMeters) {
        if (analyticsApi == null) {
            analyticsApi = api;
        }

        Intent intent = new Intent(context, BeaconReportService.class)
                .setAction(ACTION_REPORT_BEACON_EVENT_TO_BEACONS_API)
                .putExtra(EXTRA_PARAM_BEACON_ID, beaconId)
                .putExtra(EXTRA_PARAM_TYPE, type)
                .putExtra("extra_in_home", isInHome)
                .putExtra("extra_near_home", isNearHome)
                .putExtra("extra_distance", distance)
                .putExtra("extra_location", location)
                .putExtra("extra_distance_home", distanceToHomeInMeters);

        context.startService(intent);
    }

    /**
     * Clearing also goes through the queue, so reports queued before it still use the current api.
     */
    public static void clear(Context context) {
        Intent intent = new Intent(context, BeaconReportService.class).setAction(ACTION_CLEAR);

        context.startService(intent);
    }

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public BeaconReportService() {
        super("BeaconReportService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent or one without an action is ignored.
        if (intent == null || intent.getAction() == null)
            return;

        switch (intent.getAction()) {
            case ACTION_REPORT_BEACON_EVENT_TO_ANALYTICS_API:

                // Absent extras come back as null and stay null, so the api receives null
                // distances or location instead of zeros.
                Serializable distanceSerialize = intent.getSerializableExtra("extra_distance");
                Double distance = null;
                if (distanceSerialize != null) {
                    distance = (Double) distanceSerialize;
                }


                Serializable distanceToHomeSerialized = intent.getSerializableExtra("extra_distance_home");
                Float distanceFromHome = null;
                if (distanceToHomeSerialized != null) {
                    distanceFromHome = (Float) distanceToHomeSerialized;
                }

                Parcelable locationParcelable = intent.getParcelableExtra("extra_location");
                Location location = null;
                if (locationParcelable != null) {
                    location = (Location) locationParcelable;
                }


                // A missing type becomes 0 and missing flags become false.
                reportBeaconToAnalyticsApi(
                        intent.getIntExtra(EXTRA_PARAM_TYPE, 0),
                        intent.getStringExtra(EXTRA_PARAM_BEACON_ID),
                        intent.getBooleanExtra("extra_in_home", false),
                        intent.getBooleanExtra("extra_near_home", false),
                        distance,
                        location,
                        distanceFromHome
                );
                break;

            case ACTION_REPORT_BEACON_EVENT_TO_BEACONS_API:

                distanceSerialize = intent.getSerializableExtra("extra_distance");
                distance = null;
                if (distanceSerialize != null) {
                    distance = (Double) distanceSerialize;
                }


                distanceToHomeSerialized = intent.getSerializableExtra("extra_distance_home");
                distanceFromHome = null;
                if (distanceToHomeSerialized != null) {
                    distanceFromHome = (Float) distanceToHomeSerialized;
                }

                locationParcelable = intent.getParcelableExtra("extra_location");
                location = null;
                if (locationParcelable != null) {
                    location = (Location) locationParcelable;
                }


                reportBeaconToBeaconsApi(
                        intent.getIntExtra(EXTRA_PARAM_TYPE, 0),
                        intent.getStringExtra(EXTRA_PARAM_BEACON_ID),
                        intent.getBooleanExtra("extra_in_home", false),
                        intent.getBooleanExtra("extra_near_home", false),
                        distance,
                        location,
                        distanceFromHome
                );
                break;

            case ACTION_CLEAR:
                // Lets the next starter call install a new api.
                analyticsApi = null;
                break;
        }
    }

    private void reportBeaconToAnalyticsApi(int type, String beaconId,
                                            boolean isInHome, boolean isNearHome, Double distance, Location location, Float distanceToHomeInMeters) {

        // Without an api the event is dropped and only an error is logged.
        if (analyticsApi != null)
            analyticsApi.reportBeaconAlertToAnalyticsApi(type, beaconId, isInHome, isNearHome, distance, location, distanceToHomeInMeters);
        else
            DriverSDKLogger.onError("report beacon to analytics", "api reference null ");
    }


    private void reportBeaconToBeaconsApi(int type, String beaconId,
                                          boolean isInHome, boolean isNearHome, Double distance, Location location, Float distanceToHomeInMeters) {

        if (analyticsApi != null)
            analyticsApi.reportBeaconAlertToBeaconsApi(type, beaconId, isInHome, isNearHome, distance, location, distanceToHomeInMeters);
        else
            DriverSDKLogger.onError("report beacon to api", "api reference null ");
    }

}
