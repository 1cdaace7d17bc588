/*
 * Declares home-related calls: setting Bluetooth state for a given trigger with a boolean result,
 * and reporting got-home and left-home events with their trigger and arrival times.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.BluetoothTrigger;

public interface HomeApi {

    boolean updateBluetoothState(boolean enable, BluetoothTrigger trigger);

    void gotHome(@NonNull GotHomeReportModel report, String imei, long triggeredAtMillis,
                 long arrivalAtTriggeredInMillis);

    void leftHome(String imei, long triggeredAtMillis, long arrivalAtTriggeredInMillis,
                  @Nullable String selectedTransportationType);

}
