/*
 * Analytics event built through the nested Builder: the builder collects parameters in insertion
 * order, and build() stamps the current time and snapshots the parameters into a read-only map. A
 * report's name, parameters and time can't be changed after build().
 */
package evlaria.reporting;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A named analytics event with its parameters (in the order they were put). */
public class EventReport {
    @NonNull
    private final String name;
    @NonNull
    private final Map<String, Object> params;
    private final long timestamp;

    /**
     * Package-private, so code outside the package creates reports through the Builder.
     */
    EventReport(@NonNull String name, @NonNull Map<String, Object> params, long timestamp) {
        this.name = name;
        // The copy detaches the report from the builder's map, so puts made after build() don't
        // reach reports already built; the wrapper makes getParams() read-only.
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        this.timestamp = timestamp;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public Map<String, Object> getParams() {
        return params;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    @Override
    public String toString() {
        // Relies on the map's toString, e.g. "Shift Started{Shift Id=5}".
        return name + params;
    }

    public static class Builder {
        @NonNull
        private final String name;
        /**
         * Putting the same key twice replaces its value but keeps its first position.
         */
        private final Map<String, Object> params = new LinkedHashMap<>();

        public Builder(@NonNull String name) {
            this.name = name;
        }

        /** An event of a transition, with the device state the transition was seen in. */
        public Builder(@NonNull String name, @NonNull evlaria.location.reporting.TransitionDataProvider transition) {
            this(name);
            put("Current Activity", TransitionEventTranslator.getActivityName(transition.getCurrentActivity(),
                    transition.getCarBTConnectionState()));
            put("Battery Level", transition.getBatteryLevel());
            // An unknown charging or network state leaves the key out rather than putting a null.
            if (transition.getChargingState() != null) put("Charger State", transition.getChargingState().isCharging());
            if (transition.getNetworkState() != null) put("Network State", transition.getNetworkState().type);
        }

        @NonNull
        public Builder put(@NonNull String key, Object value) {
            params.put(key, value);
            return this;
        }

        /** Puts the value's text form, for back ends that expect a string. */
        @NonNull
        public Builder putAsString(@NonNull String key, Object value) {
            // String.valueOf turns a null value into the text "null".
            params.put(key, String.valueOf(value));
            return this;
        }

        @NonNull
        public EventReport build() {
            return new EventReport(name, params, System.currentTimeMillis());
        }
    }
}
