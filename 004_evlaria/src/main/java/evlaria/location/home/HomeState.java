package evlaria.location.home;

/**
 * Where the driver is relative to one home.
 */
public enum HomeState {
    OUTSIDE_HOME,
    NEAR_HOME,
    AT_HOME
}
