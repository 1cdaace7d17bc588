package evlaria.providers;

/**
 * This is a provider that holds all data which be used in LeanUserStatus update
 */
public interface LeanUserStatusProvider extends BatteryStateProvider, LocationProvider {

    long getSecondsSinceLastLocationReport();
}
