/*
 * Gives callers access to the car hands-free connection data provider.
 */
package evlaria.location.activityDetection;

public interface BluetoothCarConnectionProvider {
    CarHandsFreeConnectionDataProvider getCarHandsFreeConnectionDataProvider();
}
