package evlaria.connection.interfaces;

/**
 * Whether the device can reach the network now.
 */
public interface ConnectivityChecker {
    boolean hasActiveConnection();
}
