/*
 * Pairs a SmartAlertData snapshot with a timestamp in milliseconds and a step number, and is the
 * item passed along when a geofence is suspected. Its fields are public and mutable.
 */
package evlaria.location.regiondetection;

public class StepItem {
    public long currentTs;
    public int step;
    public SmartAlertData data;

    /**
     * @param currentTs current time in millis
     * @param step      step number
     * @param data      to check
     */
    public StepItem(final long currentTs, int step, final SmartAlertData data) {
        this.currentTs = currentTs;
        this.step = step;
        this.data = data;
    }

    public long getCurrentTs() {
        return currentTs;
    }

    public SmartAlertData getData() {
        return data;
    }

    public int getStep() {
        return step;
    }

    @Override
    public String toString() {
        // Calls data.toString() directly, so it throws NullPointerException when data is null.
        return "StepItem{" +
                "currentTs=" + currentTs +
                ", step=" + step +
                ", data= " + data.toString() +
                '}';
    }
}
