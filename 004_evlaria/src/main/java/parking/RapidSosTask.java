/*
 * A Runnable that calls the RapidSOS API with the given params and, only on success, stamps the
 * client's rapidSosTime with elapsedRealtime, a monotonic clock unaffected by wall-clock changes.
 * The result is logged either way.
 */
package parking;

import android.os.SystemClock;

import evlaria.connection.http.models.RapidSOSParams;
import evlaria.contents.EmergencyClient;
import evlaria.logging.BringgLog;

public final class RapidSosTask implements Runnable {
    public final EmergencyClient client;
    public final RapidSOSParams params;

    public RapidSosTask(EmergencyClient client, RapidSOSParams params) {
        this.client = client;
        this.params = params;
    }

    public final void run() {
        boolean result = client.rapidSosApi.rapidSOS(params);
        if (result) {
            client.rapidSosTime = SystemClock.elapsedRealtime();
        }

        BringgLog.info("EmergencyClient", "callEmergencyApi: rapidSOS result: " + result);
    }
}
