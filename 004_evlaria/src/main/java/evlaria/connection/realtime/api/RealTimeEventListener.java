/*
 * Receives a realtime event by its name, with an optional JSON payload, and returns a boolean
 * result.
 */
package evlaria.connection.realtime.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Listener to get realtime events
 */
public interface RealTimeEventListener {

  boolean onEvent(@NonNull String event, @Nullable JSONObject data);
}
