/*
 * Carries one location sample, together with the battery level, and turns it into a JSON object
 * for sending. Values are set on the Builder, and build() copies them into final public fields.
 * The constructor is package-private, so code outside the package must use the Builder. A field
 * never set on the Builder keeps Java's default of 0.
 */
package evlaria.models;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/** One location as sent to the realtime server. */
public class LocationReportData {
    public final double lat;
    public final double lng;
    public final float accuracy;
    public final long time;
    public final long secondsSinceLastLocation;
    public final int battery;

    /**
     * Copies the builder's values, so later setter calls on the same builder do not change this
     * object.
     */
    LocationReportData(Builder builder) {
        this.lat = builder.lat;
        this.lng = builder.lng;
        this.accuracy = builder.accuracy;
        this.time = builder.time;
        this.secondsSinceLastLocation = builder.secondsSinceLastLocation;
        this.battery = builder.battery;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", lat);
            json.put("lng", lng);
            json.put("accuracy", accuracy);
            json.put("time", time);
            json.put("seconds_since_last_location", secondsSinceLastLocation);
            json.put("battery", battery);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Each setter returns the builder, so calls can be chained before build().
     */
    public static class Builder {
        double lat;
        double lng;
        float accuracy;
        long time;
        long secondsSinceLastLocation;
        int battery;

        public Builder setLat(double lat) {
            this.lat = lat;
            return this;
        }

        public Builder setLng(double lng) {
            this.lng = lng;
            return this;
        }

        public Builder setAccuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder setTime(long time) {
            this.time = time;
            return this;
        }

        public Builder setSecondsSinceLastLocation(long seconds) {
            this.secondsSinceLastLocation = seconds;
            return this;
        }

        public Builder setBattery(int battery) {
            this.battery = battery;
            return this;
        }

        public LocationReportData build() {
            return new LocationReportData(this);
        }
    }
}
