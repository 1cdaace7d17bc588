/*
 * Adds and removes Google Play services LocationListener instances that receive location updates.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationListener;

public interface LocationUpdateProvider {


    void registerLocationListener(@NonNull LocationListener locationListener);

    void unRegisterLocationListener(@NonNull LocationListener locationListener);


}
