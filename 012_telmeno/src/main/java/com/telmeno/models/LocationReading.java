package com.telmeno.models;

import android.location.Location;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LocationReading extends Measurement {
    private long timestamp;
    /**
     * The field is only replaced by non-null locations, so it never becomes null.
     */
    private Location location = new Location(LocationManager.NETWORK_PROVIDER);

    public byte[] toBytes()
    {
        // 8 bytes : long timestamp
        // 2 bytes : network type length
        // X bytes : network type ASCII
        // 4 bytes : Latitude
        // 4 bytes : Longitude
        // 4 bytes : Altitude
        // 2 bytes : Horizontal accuracy
        // 2 bytes : Vertical accuracy
        // 2 bytes : Speed
        // 2 bytes : Bearing (for navigation)
        // Total 30 bytes + X
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(24);
        DataOutputStream binary = new DataOutputStream(byteArray);
        try {
            binary.writeLong(timestamp);
            if (location != null)
            {
                binary.writeShort((short)location.getProvider().length());
                // writeBytes keeps only the low byte of each char, so the length prefix counts
                // chars.
                binary.writeBytes(location.getProvider());
                // Latitude and longitude are in microdegrees (48.123456 becomes 48123456);
                // altitude is in millimetres.
                binary.writeInt((int) Math.round(location.getLatitude() * 1000000));
                binary.writeInt((int) Math.round(location.getLongitude() * 1000000));
                binary.writeInt((int) Math.round(location.getAltitude() * 1000));
                // Quarter-metres: 12.5 m becomes 50.
                binary.writeShort((int) (location.getAccuracy() * 4));
                // Vertical accuracy is always written as 0.
                binary.writeShort(0 * 4);
                // 0xFFFF marks a missing value. Speed is in cm/s; bearing is in hundredths of a
                // degree, so 359.5 becomes 35950, read as unsigned.
                binary.writeShort((int) (location.hasSpeed() ? location.getSpeed() * 100 : 0xFFFF));
                binary.writeShort((int) (location.hasBearing() ? location.getBearing() * 100 : 0xFFFF));
            }
            else
            {
                binary.writeShort((short)0);
                binary.writeInt(0);
                binary.writeInt(0);
                binary.writeInt(0);
                binary.writeShort(0);
                binary.writeShort(0);
            }
            binary.flush();
            binary.close();
        } catch (IOException e) {
            return null;
        }
        return byteArray.toByteArray();
    }

    public void setFix(long timestamp, Location location)
    {
        // The stored Location is kept by reference, so the object handed in earlier is cleared in
        // place unless it is passed again. Callers must not reuse it after the next call.
        if (this.location != location)
        {
            this.location.reset();
        }
        this.timestamp = 0;
        if (location != null)
        {
            this.location = location;
            this.timestamp = timestamp;
        }
    }


}
