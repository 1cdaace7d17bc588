/*
 * Reports the device country code, its origin as an int, and a country code for a phone.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

public interface DeviceCountryProvider {

    @NonNull
    String getDeviceCountryCode();

    int getDeviceCountryCodeOrigin();

    @NonNull
    String getCountryCode(@NonNull String phone);

}
