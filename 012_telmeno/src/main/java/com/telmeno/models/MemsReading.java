package com.telmeno.models;

/**
 * One MEMS sample: accelerations and gravity in g, magnetic field, rotation vector, linear
 * acceleration in g and gyroscope rates, stamped in wall-clock milliseconds.
 */
public class MemsReading {
    public long timestamp;
    public double accX, accY, accZ;
    public double gravityX, gravityY, gravityZ;
    public double magX, magY, magZ;
    public double magAccuracy;
    public double rotX, rotY, rotZ;
    public double rotationValue;
    public double linAccX, linAccY, linAccZ;
    public double gyroX, gyroY, gyroZ;

    public MemsReading() {
    }

    public MemsReading(MemsReading other) {
        timestamp = other.timestamp;
        accX = other.accX; accY = other.accY; accZ = other.accZ;
        gravityX = other.gravityX; gravityY = other.gravityY; gravityZ = other.gravityZ;
        magX = other.magX; magY = other.magY; magZ = other.magZ;
        magAccuracy = other.magAccuracy;
        rotX = other.rotX; rotY = other.rotY; rotZ = other.rotZ;
        rotationValue = other.rotationValue;
        linAccX = other.linAccX; linAccY = other.linAccY; linAccZ = other.linAccZ;
        gyroX = other.gyroX; gyroY = other.gyroY; gyroZ = other.gyroZ;
    }
}
