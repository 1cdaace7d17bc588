package app.config;

import evlaria.configuration.ConfigurationFetcher;

import java.util.TimerTask;

/**
 * Timer task that retries a configuration fetch while the fetcher still has retries left.
 */
public class ConfigFetchTimerTask extends TimerTask {
    public final ConfigurationFetcher.FetchConfigCallback callback;
    public final ConfigurationFetcher fetcher;

    public ConfigFetchTimerTask(ConfigurationFetcher configurationFetcher, ConfigurationFetcher.FetchConfigCallback callback2) {
        this.fetcher = configurationFetcher;
        this.callback = callback2;
    }

    @Override
    public void run() {
        // Once retriesLeft reaches zero the task runs without doing anything.
        if (this.fetcher.retriesLeft > 0) {
            this.fetcher.fetchConfig(this.callback);
        }
    }
}
