/*
 * Collects MemsReading samples in arrival order and serialises them into one byte array: a flags
 * byte, a 16-bit entry count, then a fixed 80-byte record per reading. The has-flags only affect
 * the header byte, and addReading also records the latest timestamp. toBytes does not clear the
 * entries, so repeated calls return the same batch again.
 */
package com.telmeno.models;

import com.telmeno.helpers.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class MemsBatch extends Measurement {

    private boolean	hasAccelerometer;
    private boolean	hasMagnetometer;
    private boolean	hasGravity;
    private boolean	hasAngularRate;
    private boolean	hasGyroscope;
    private long	lastTimestamp;
    private int		expectedSize;
    private Vector<MemsReading> entries;

    public MemsBatch()
    {
        hasAccelerometer = false;
        hasMagnetometer = false;
        hasGravity = false;
        hasAngularRate = false;
        hasGyroscope = false;
        expectedSize = 0;
        lastTimestamp = 0;
        entries = new Vector<MemsReading>();
    }

    /**
     * Vector.add keeps the reading itself, so changes made to it later show up in the next
     * toBytes; a null reading throws when its timestamp is read.
     */
    public void addReading(MemsReading reading)
    {
        entries.add(reading);
        lastTimestamp = reading.timestamp;
    }

    public byte[] toBytes()
    {
        // 1 byte : SensorReadingTypes flags
        // 2 bytes : amount of reading entries
        // Each entry : 80 bytes
        // 8 bytes : time
        // 60 bytes : 15 values X 4 bytes
        // 12 bytes : 6 values X 2 bytes
        int size = 3 + ((entries == null)?0:entries.size()*80);
        // The buffer is sized to the exact expected length: 3 header bytes plus 80 per entry, so 2
        // entries give 163 bytes.
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(size);
        DataOutputStream binary = new DataOutputStream(byteArray);
        // Each bit is 1 when the matching source is absent: bit 0 accelerometer, 1 gravity, 2
        // magnetometer, 3 gyroscope, 4 angular rate. With only the accelerometer set, flags =
        // 2+4+8+16 = 30.
        byte flags = (byte)((hasAccelerometer?0:1) + ((hasGravity?0:1)<<1) + ((hasMagnetometer?0:1)<<2) + ((hasGyroscope?0:1)<<3) + ((hasAngularRate?0:1)<<4));
        try {
            binary.writeByte(flags);
            // A count above 65535 keeps only its low 16 bits.
            binary.writeShort(getEntryCount());
            for(MemsReading entry : entries) {
                binary.writeLong(entry.timestamp);
                // Fifteen floats are scaled by 10,000,000 and truncated to int, so 9.81 becomes
                // 98100000. The double-to-int cast saturates, so magnitudes above about 214.7
                // clamp to the int limits.
                binary.writeInt((int)(entry.accX*10000000));
                binary.writeInt((int)(entry.accY*10000000));
                binary.writeInt((int)(entry.accZ*10000000));

                // The wire order is acceleration, gravity, magnetic field, rotation vector, linear
                // acceleration. Readers rely on this order.
                binary.writeInt((int)(entry.gravityX*10000000));
                binary.writeInt((int)(entry.gravityY*10000000));
                binary.writeInt((int)(entry.gravityZ*10000000));

                binary.writeInt((int)(entry.magX*10000000));
                binary.writeInt((int)(entry.magY*10000000));
                binary.writeInt((int)(entry.magZ*10000000));

                binary.writeInt((int)(entry.rotX*10000000));
                binary.writeInt((int)(entry.rotY*10000000));
                binary.writeInt((int)(entry.rotZ*10000000));

                binary.writeInt((int)(entry.linAccX*10000000));
                binary.writeInt((int)(entry.linAccY*10000000));
                binary.writeInt((int)(entry.linAccZ*10000000));
                // The last six fields are 16-bit: five values scaled by 100 and truncated (1.234
                // becomes 123), then a zero pad that completes the 80-byte record. Values beyond
                // ±327.67 do not fit in a short and wrap.
                binary.writeShort((short)(entry.gyroX*100));
                binary.writeShort((short)(entry.gyroY*100));
                binary.writeShort((short)(entry.gyroZ*100));
                binary.writeShort((short)(entry.magAccuracy*100));
                binary.writeShort((short)(entry.rotationValue*100));
                binary.writeShort(0);
            }
            // Only logs the difference; the bytes are still returned.
            if (binary.size() != size)
                Logger.logError(getClass().getName(), " We only send " + binary.size() + "/" + size + " bytes, something's wrong!");
            binary.flush();
            binary.close();
        } catch (IOException e) {
            // A failed write returns null and leaves expectedSize unchanged.
            return null;
        }
        expectedSize = size;
        return byteArray.toByteArray();
    }

    public int getEntryCount() {
        return (entries == null)?0:entries.size();
    }

    public void setHasAccelerometer(boolean hasAccelerometer) {
        this.hasAccelerometer = hasAccelerometer;
    }

    public void setHasMagnetometer(boolean hasMagnetometer) {
        this.hasMagnetometer = hasMagnetometer;
    }

    public void setHasGravity(boolean hasGravity) {
        this.hasGravity = hasGravity;
    }

    public void setHasAngularRate(boolean hasAngularRate) {
        this.hasAngularRate = hasAngularRate;
    }

    public void setHasGyroscope(boolean hasGyroscope) {
        this.hasGyroscope = hasGyroscope;
    }
}
