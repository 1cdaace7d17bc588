/*
 * Callbacks for entering or leaving a home's near-home range, each carrying a reason string.
 */
package evlaria.location.home;

import androidx.annotation.NonNull;

import evlaria.models.Home;

public interface NearHomeStateListener {
    void onEnterNearHomeRange(@NonNull String reason, @NonNull Home home);
    void onExitNearHomeRange(@NonNull String reason, @NonNull Home home);
}
