/*
 * Counts realtime connections per day in key-value storage and writes a debug log line for each
 * connection. logConnection only posts reportTask to a Handler on the main looper, so the
 * counter's read, increment and save run on the main thread one call at a time. The stored date
 * string decides whether today's count goes on or starts again.
 */
package evlaria.connection.realtime;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import evlaria.account.CredentialsProvider;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.TimeUtil;

public class RealTimeConnectionLogger {

    private static final String TAG = "RTConnectionLogger";
    private static final String KEY_CONNECTIONS_COUNTER = "connections_counter";
    private static final String KEY_CONNECTIONS_DATE = "connections_date";

    public final @NonNull Handler handler;
    public final @NonNull KeyValueStorage keyValueStorage;
    public final @NonNull CredentialsProvider credentialsProvider;
    public final @NonNull ConfigProvider configProvider;

    public RealTimeConnectionLogger(@NonNull KeyValueStorage keyValueStorage,
                                    @NonNull CredentialsProvider credentialsProvider,
                                    @NonNull ConfigProvider configurationProvider) {
        this.keyValueStorage = keyValueStorage;
        this.credentialsProvider = credentialsProvider;
        this.configProvider = configurationProvider;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void logConnection() {
        handler.post(reportTask);
    }

    public final Runnable reportTask = new Runnable() {
        @Override
        public void run() {

            int connectionsNumber = keyValueStorage.getInt(KEY_CONNECTIONS_COUNTER);
            String currentDate = TimeUtil.getDayAndMonthTime(System.currentTimeMillis());
            String storedDate = keyValueStorage.getStringWithDefault(KEY_CONNECTIONS_DATE, currentDate);

            connectionsNumber ++;

            // A different formatted day string means a new day. The log line pairs the previous
            // stored date with its count plus this connection, and then the counter restarts at 1
            // so that this connection counts toward today. For example, a stored count of 7 with a
            // changed date logs "_7_8" style text ending in 8 and saves 1.
            if (!storedDate.equals(currentDate)) {
                BringgLog.debug(TAG, "Reporting Connected: " + credentialsProvider.getUserId() + "_" + storedDate + "_" + (connectionsNumber));
                keyValueStorage.save(KEY_CONNECTIONS_COUNTER, 1);
                keyValueStorage.save(KEY_CONNECTIONS_DATE, currentDate);
            } else {
                BringgLog.debug(TAG, "Connected at: " +  storedDate + "; count: " + connectionsNumber + "; compressed: "
                        + configProvider.getConfiguration().getRealTimeConfig().isCompressionEnabled());
                // On the same day the count plus one is saved, so a stored 3 becomes 4.
                keyValueStorage.save(KEY_CONNECTIONS_COUNTER, connectionsNumber);
                keyValueStorage.save(KEY_CONNECTIONS_DATE, currentDate);
            }
        }
    };
}
