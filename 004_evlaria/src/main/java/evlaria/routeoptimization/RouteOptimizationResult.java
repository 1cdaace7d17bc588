/*
 * Holds the result of a route optimization request, either built directly or parsed from JSON by
 * fromJson, which keeps each task's step in the order the route array lists them.
 */
package evlaria.routeoptimization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's optimized route: a status (0 done, 4 still running, other values failed) and, when
 * done, each task's place in the route.
 */
public class RouteOptimizationResult {
    public static final int STATUS_SUCCESS = 0;
    /**
     * Used both when there is no JSON at all and when the JSON lacks a status.
     */
    public static final int STATUS_FAILED = 1;

    /** One task's stop on the optimized route. */
    public static class Step {
        public final long taskId;
        public final int order;
        public final long etaMillis;

        public Step(long taskId, int order, long etaMillis) {
            this.taskId = taskId;
            this.order = order;
            this.etaMillis = etaMillis;
        }
    }

    private final int resultStatus;
    @Nullable
    private final Map<Long, Step> taskRouteInfo;

    public RouteOptimizationResult(int resultStatus, @Nullable Map<Long, Step> taskRouteInfo) {
        this.resultStatus = resultStatus;
        this.taskRouteInfo = taskRouteInfo;
    }

    /** Reads {"status": .., "route": [{"task_id", "order", "eta"}]}; no answer is a failure. */
    @NonNull
    public static RouteOptimizationResult fromJson(@Nullable JSONObject json) {
        if (json == null) {
            return new RouteOptimizationResult(STATUS_FAILED, null);
        }
        JSONArray route = json.optJSONArray("route");
        // Stays null when the JSON has no route array, whereas an empty array gives an empty map.
        Map<Long, Step> steps = null;
        if (route != null) {
            steps = new LinkedHashMap<>();
            for (int i = 0; i < route.length(); i++) {
                JSONObject step = route.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (step != null) {
                    // Missing fields fall back: task_id and eta to 0, and order to the array
                    // index, e.g. the third entry without an order gets 2; a repeated task_id
                    // replaces the earlier step but keeps its first position in the map.
                    steps.put(step.optLong("task_id"), new Step(step.optLong("task_id"), step.optInt("order", i), step.optLong("eta")));
                }
            }
        }
        return new RouteOptimizationResult(json.optInt("status", STATUS_FAILED), steps);
    }

    public int getResultStatus() {
        return resultStatus;
    }

    @Nullable
    public Map<Long, Step> getTaskRouteInfo() {
        return taskRouteInfo;
    }
}
