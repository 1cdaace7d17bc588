/*
 * Pairs a GeofenceRule with three counters that record how often the rule was triggered, handled
 * and canceled. Callers bump each counter through its increment method and read it back through
 * the getters.
 */
package evlaria.location.regiondetection.rules;

public class MonitoredGeofenceRule {

    public GeofenceRule rule;
    public int timesTriggered;
    public int timesCanceled;
    public int timesHandled;

    /**
     * All three counters start at zero.
     */
    public MonitoredGeofenceRule(GeofenceRule rule) {
        this.rule = rule;
    }

    /**
     * The counts come in the order triggered, handled, canceled, which differs from the field
     * order. ruleString is parsed by GeofenceRule's string constructor and must follow its format.
     */
    public MonitoredGeofenceRule(String ruleString, int timesTriggered, int timesHandled, int timesCanceled) {
        this.rule = new GeofenceRule(ruleString);
        this.timesTriggered = timesTriggered;
        this.timesHandled = timesHandled;
        this.timesCanceled = timesCanceled;
    }

    public void ruleTriggered() {
        // A plain int increment with no upper bound, so it wraps to a negative value after
        // Integer.MAX_VALUE calls.
        timesTriggered++;
    }

    public void ruleHandled() {
        timesHandled++;
    }

    public void ruleCanceled() {
        timesCanceled++;
    }

    public GeofenceRule getRule() {
        return rule;
    }

    public int getTimesCanceled() {
        return timesCanceled;
    }

    public int getTimesHandled() {
        return timesHandled;
    }

    public int getTimesTriggered() {
        return timesTriggered;
    }

    @Override
    public String toString() {
        return "rule: " + rule + " triggered: " + timesTriggered + " handled: " + timesHandled + " canceled: " +
                timesCanceled;
    }
}
