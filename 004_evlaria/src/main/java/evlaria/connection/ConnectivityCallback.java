package evlaria.connection;

/**
 * This interface provides a simple callback to check network connectivity when executing requests.
 */
public interface ConnectivityCallback {

    /**
     * Check for network connectivity
     *
     * @return true if network is available, otherwise false
     */
    boolean isConnectionAvailable();
}
