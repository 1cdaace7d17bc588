/*
 * Declares one call that sends an SOS report from optional parameters and returns a boolean
 * outcome.
 */
package evlaria.connection.http.api;

import androidx.annotation.Nullable;
import evlaria.connection.http.models.RapidSOSParams;

/**
 * The emergency (SOS) report.
 */
public interface EmergencyApi {
    boolean rapidSOS(@Nullable RapidSOSParams params);
}
