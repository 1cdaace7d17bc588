package evlaria.location.home;

/** Whether the driver is inside any of their homes (home geofence, Wi-Fi or beacon). */
public interface HomeStateProvider {
    boolean isInAnyHome();
}
