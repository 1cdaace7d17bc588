/*
 * Holds one geofence rule as four values and converts it to and from an underscore-joined string,
 * so the string form can serve as a storage key and the object compares by value. The string
 * constructor and toString mirror each other: "1_2_3_true" parses to 1, 2, 3 and true, and prints
 * back as the same text.
 */
package evlaria.location.regiondetection.rules;

public class GeofenceRule {

    public int transitionType;
    public int triggeredActivity;
    public int currentActivity;
    public boolean userShouldBeNearer;

    public GeofenceRule(int transitionType, int triggeredActivity, int currentActivity, boolean userShouldBeNearer) {
        this.transitionType = transitionType;
        this.triggeredActivity = triggeredActivity;
        this.currentActivity = currentActivity;
        this.userShouldBeNearer = userShouldBeNearer;
    }

    /**
     * Needs at least four underscore-separated parts, and any extra parts are ignored. Fewer parts
     * throw ArrayIndexOutOfBoundsException, and a non-integer in the first three throws
     * NumberFormatException. A fourth part other than "true" in any case becomes false.
     */
    public GeofenceRule(String stringRepresentation) {
        String[] values = stringRepresentation.split("_");

        transitionType = Integer.parseInt(values[0]);
        triggeredActivity = Integer.parseInt(values[1]);
        currentActivity = Integer.parseInt(values[2]);
        userShouldBeNearer = Boolean.parseBoolean(values[3]);
    }

    @Override
    public String toString() {
        return transitionType + "_" + triggeredActivity + "_" + currentActivity + "_" + userShouldBeNearer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeofenceRule that = (GeofenceRule) o;

        if (currentActivity != that.currentActivity) return false;
        if (transitionType != that.transitionType) return false;
        if (triggeredActivity != that.triggeredActivity) return false;
        if (userShouldBeNearer != that.userShouldBeNearer) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields that equals compares, so rules that are equal always
        // hash alike.
        int result = transitionType;
        result = 31 * result + triggeredActivity;
        result = 31 * result + currentActivity;
        result = 31 * result + (userShouldBeNearer ? 1 : 0);
        return result;
    }
}
