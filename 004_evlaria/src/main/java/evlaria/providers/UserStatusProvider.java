/*
 * Adds device data, as a Gson JsonObject, to the UserActivityProvider queries.
 */
package evlaria.providers;

import com.google.gson.JsonObject;

public interface UserStatusProvider extends UserActivityProvider {

    JsonObject getDeviceDataJson();
}
