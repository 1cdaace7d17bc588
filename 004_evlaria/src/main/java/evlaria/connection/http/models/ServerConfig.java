/*
 * Holds the API and real-time URLs for one named region, built either from a JSON object or from
 * explicit strings. Equality and hashing cover all three fields. getAsJsonString writes the fields
 * back as a one-entry object keyed by the region, using the mobile_api_url key that the JSON
 * constructor prefers.
 */
package evlaria.connection.http.models;

import androidx.annotation.NonNull;

import evlaria.util.ext.StringExtensions;

import org.json.JSONObject;

public class ServerConfig {

    public static final String NAME_LOCAL = "local";

    @NonNull
    private final String region;

    @NonNull
    private final String apiUrl;

    @NonNull
    private final String realTimeUrl;


    public ServerConfig(@NonNull String region, @NonNull JSONObject data) {
        this.region = region;
        String mobileApiUrl = data.optString("mobile_api_url");
        // A non-empty mobile_api_url wins; otherwise api_url is used. optString returns "" for a
        // missing key, so both URLs are empty strings rather than null when their keys are absent.
        this.apiUrl = !StringExtensions.isNullOrEmpty(mobileApiUrl) ? mobileApiUrl : data.optString("api_url");
        this.realTimeUrl = data.optString("real_time_url");
    }

    public ServerConfig(@NonNull String region, @NonNull String apiUrl, @NonNull String realTimeUrl) {
        this.region = region;
        this.apiUrl = apiUrl;
        this.realTimeUrl = realTimeUrl;
    }

    /**
     * Exact, case-sensitive match against "local"; "Local" is not local.
     */
    public boolean isLocal() {
        return NAME_LOCAL.equals(region);
    }

    @NonNull
    @Override
    public String toString() {
        return "region: " + region +
                "\napi_url: " + apiUrl +
                "\nreal_time_url: " + realTimeUrl;
    }

    /**
     * Example: region "eu", apiUrl "A", realTimeUrl "B" gives {"eu":{"mobile_api_url":
     * "A","real_time_url": "B"}}.
     */
    public String getAsJsonString() {
        return "{\"" + region + "\":" +
                "{" +
                "\"mobile_api_url\": " + "\"" + apiUrl + "\"," +
                "\"real_time_url\": " + "\"" + realTimeUrl + "\"" +
                "}" +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServerConfig that = (ServerConfig) o;

        if (!region.equals(that.region)) return false;
        if (!apiUrl.equals(that.apiUrl)) return false;
        return realTimeUrl.equals(that.realTimeUrl);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, so equal configs
        // always hash alike.
        int result = region.hashCode();
        result = 31 * result + apiUrl.hashCode();
        result = 31 * result + realTimeUrl.hashCode();
        return result;
    }

    public boolean hasAllUrls() {
        return !StringExtensions.hasEmptyString(new String[]{region, realTimeUrl, apiUrl});
    }

    @NonNull
    public String getRegion() {
        return region;
    }

    @NonNull
    public String getApiEndpoint() {
        return apiUrl;
    }

    @NonNull
    public String getRealtimeUrl() {
        return realTimeUrl;
    }
}
