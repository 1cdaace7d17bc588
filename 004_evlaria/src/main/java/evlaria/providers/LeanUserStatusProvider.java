package evlaria.providers;

/**
 * This is a provider that holds all data which be used in LeanUserStatus update
 */
public interface LeanUserStatusProvider extends BatteryStatusProvider, LocationProvider {

    long getSecondsSinceLastLocationReport();
}
