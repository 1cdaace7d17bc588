/*
 * Mutable pair of a timestamp and a type string with plain getters. Neither value is validated.
 */
package evlaria.location.home;

public class TimestampItem {
    public long timestamp;
    public String type;

    public TimestampItem(long timestamp, String type) {
        this.timestamp = timestamp;
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }
}
