/*
 * Fetches the remote configuration on the network executor at most once an hour and retries failed
 * fetches on a timer. A fetch first checks needsRefresh, then calls the API. On success it stamps
 * lastFetchTime, resets retryCount and hands the JSON to the callback. On a null reply it
 * schedules a timer task holding this fetcher and the callback. retryCount and lastFetchTime
 * persist across calls until clear resets them.
 */
package evlaria.configuration;

import app.config.ConfigFetchTimerTask;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.ConfigurationApi;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.util.Executors;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ConfigurationFetcher {

    @NonNull
    public final Executors executors;
    @NonNull
    public final ConfigurationApi configurationApi;
    public int retryCount;
    public long lastFetchTime = 0L;
    private Timer retryTimer;

    public ConfigurationFetcher(@NonNull ConfigurationApi configurationApi,
                                @NonNull Executors executor) {
        this.configurationApi = configurationApi;
        this.executors = executor;
    }

    private void requestConfiguration(FetchConfigCallback fetchConfigCallback) {
        if (!needsRefresh()) return;
        final JSONObject config = configurationApi.getConfiguration();
        if (config == null) {
            // Retry every 2s for the first 5 attempts, report failure once,
            // then retry every 30s until 25 retries in total.
            final boolean quickRetry = retryCount < 5;
            final boolean firstSlowRetry = retryCount == 5;
            if (quickRetry) {
                BringgLog.info(LogTag.GET_CONFIG, "retry shortly, " +
                        "retries:" + retryCount);
                retryCount++;
                scheduleRetry(fetchConfigCallback, TimeUnit.SECONDS.toMillis(2));
            } else {
                if (firstSlowRetry) fetchConfigCallback.onFetchConfigFailed();
                if (retryCount < 25) {
                    BringgLog.info(LogTag.GET_CONFIG, "retry later, " +
                            "retries:" + retryCount);
                    retryCount++;
                    scheduleRetry(fetchConfigCallback, TimeUnit.SECONDS.toMillis(30));
                } else {
                    BringgLog.info(LogTag.GET_CONFIG, "stop retries");
                }
            }
            return;
        }
        lastFetchTime = System.currentTimeMillis();
        retryCount = 0;
        fetchConfigCallback.onFetchConfigSuccess(config);
    }

    /**
     * Synchronized so that concurrent callers create a single Timer; every retry is then queued on
     * that one timer.
     */
    private synchronized void scheduleRetry(FetchConfigCallback fetchConfigCallback, long delayMillis) {
        if (retryTimer == null) retryTimer = new Timer();
        retryTimer.schedule(new ConfigFetchTimerTask(this, fetchConfigCallback), delayMillis);
    }

    public void fetchConfiguration(@NonNull FetchConfigCallback fetchConfigCallback) {
        executors.network().execute(() -> requestConfiguration(fetchConfigCallback));
    }

    public boolean needsRefresh() {
        // With lastFetchTime at 0 the difference is the whole current epoch time, so a
        // never-fetched or cleared fetcher always reports that it needs a refresh.
        long timeDiff = System.currentTimeMillis() - lastFetchTime;
        return timeDiff > TimeUnit.HOURS.toMillis(1);
    }

    public void clear() {
        // Resetting both fields lets the next fetch run at once, with a fresh retry budget.
        retryCount = 0;
        lastFetchTime = 0L;
    }

    public interface FetchConfigCallback {
        void onFetchConfigSuccess(@NonNull JSONObject configuration);

        void onFetchConfigFailed();
    }
}
