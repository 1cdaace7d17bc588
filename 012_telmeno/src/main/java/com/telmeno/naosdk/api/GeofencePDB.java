/*
 * Immutable geofence record holding a site id, a name, a float latitude and longitude and an
 * integer radius, set once in the constructor and exposed by getters and a one-line toString.
 */
package com.telmeno.naosdk.api;

public final class GeofencePDB {

    /*package*/ final int siteId;
    /*package*/ final String name;
    /*package*/ final float lat;
    /*package*/ final float lon;
    /*package*/ final int radius;

    /**
     * Values are stored as given; nothing checks coordinate ranges or that the radius is positive.
     */
    public GeofencePDB(
            int siteId,
            String name,
            float lat,
            float lon,
            int radius) {
        this.siteId = siteId;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getName() {
        return name;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "GeofencePDB{" +
                "siteId=" + siteId + "," +
                "name=" + name + "," +
                "lat=" + lat + "," +
                "lon=" + lon + "," +
                "radius=" + radius + "}";
    }

}
