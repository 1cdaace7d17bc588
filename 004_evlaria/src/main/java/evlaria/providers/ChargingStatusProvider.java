/*
 * Exposes timestamps, as long values, of the latest charger connect and disconnect events.
 */
package evlaria.providers;

public interface ChargingStatusProvider {

    long getLastChargerDisconnectedAt();

    long getLastChargerConnectedAt();
}
