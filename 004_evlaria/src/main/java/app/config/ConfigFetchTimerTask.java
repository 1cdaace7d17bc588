/*
 * Timer task that, on each run, fetches configuration through the fetcher and hands results to the
 * callback, but only when the fetcher reports a refresh is needed.
 */
package app.config;

import evlaria.configuration.ConfigurationFetcher;

import java.util.TimerTask;

public class ConfigFetchTimerTask extends TimerTask {
    public final ConfigurationFetcher.FetchConfigCallback callback;
    public final ConfigurationFetcher fetcher;

    public ConfigFetchTimerTask(ConfigurationFetcher configurationFetcher, ConfigurationFetcher.FetchConfigCallback callback) {
        this.fetcher = configurationFetcher;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Once a fetch succeeded (no refresh needed) the task runs without doing anything.
        if (this.fetcher.needsRefresh()) {
            // The same callback instance receives the result of every fetch this task starts.
            this.fetcher.fetchConfiguration(this.callback);
        }
    }
}
