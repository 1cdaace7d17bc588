/*
 * Keeps one fix in final fields set once by the constructor and read through getters. Under the
 * Java memory model, any thread that receives the object after construction sees these values.
 */
package com.telmeno.naosdk.api;

/**
 * An immutable position fix: x is the longitude, y the latitude, z the altitude.
 */
public final class LocationFix {
    /*package*/ final long time;
    /*package*/ final double x;
    /*package*/ final double y;
    /*package*/ final double z;
    /*package*/ final double hrzAccuracy;
    /*package*/ final double heading;
    /*package*/ final boolean isOnGraph;

    /**
     * Values are stored as given; coordinates, accuracy and heading are not range-checked.
     */
    public LocationFix(
            long time,
            double x,
            double y,
            double z,
            double hrzAccuracy,
            double heading,
            boolean isOnGraph) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.z = z;
        this.hrzAccuracy = hrzAccuracy;
        this.heading = heading;
        this.isOnGraph = isOnGraph;
    }

    public long getTime() {
        return time;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getHrzAccuracy() {
        return hrzAccuracy;
    }

    public double getHeading() {
        return heading;
    }

    public boolean getIsOnGraph() {
        return isOnGraph;
    }
}
