package evlaria.configuration;

/**
 * Fetches the configuration from the server again when it is due.
 */
public interface RemoteConfigurationUpdater {
    void updateAppConfigurationFromRemote();
}
