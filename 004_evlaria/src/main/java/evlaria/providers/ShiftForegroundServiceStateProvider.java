/*
 * Reports whether ShiftService runs in the foreground by calling the parent's static helper with
 * that class and the stored context.
 */
package evlaria.providers;

import android.content.Context;

import androidx.annotation.NonNull;

import evlaria.services.ShiftService;

public class ShiftForegroundServiceStateProvider extends ForegroundServiceStateProvider {

    public ShiftForegroundServiceStateProvider(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean isForegroundServiceRunning() {
        return isForegroundServiceRunning(context, ShiftService.class);
    }
}
