/*
 * Runs a background polling loop. While the polling object's running flag is true, it waits five
 * seconds, then asks the provider's api for the requests whose ids are in the id storage. From a
 * successful reply it turns the "long_process" array into AlraVioResponse objects and hands the
 * list to the polling object's listener. The polling object is shared state: its provider, id
 * storage and listener are read again on every pass, so changes made to them between passes take
 * effect on the next one.
 */
package app.alravio.polling;

import evlaria.connection.long_process_request.AlraVioRequestPolling;
import evlaria.connection.long_process_request.AlraVioRequestProvider;
import evlaria.connection.long_process_request.AlraVioResponse;
import evlaria.logging.BringgLog;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlraVioPollingThread extends Thread {

    public final AlraVioRequestPolling polling;

    public AlraVioPollingThread(AlraVioRequestPolling polling) {
        this.polling = polling;
    }

    @Override
    public void run() {
        // The flag is checked only before the wait, so if it is cleared during the sleep, one more
        // request and listener call still happen.
        while (polling.running) {
            try {
                // An interrupt only cuts the wait short: it is caught and printed, the request
                // still goes out, and the loop keeps running.
                sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            AlraVioRequestProvider provider = polling.provider;
            Collection ids = polling.idsStorage.getIds();
            JSONObject alraVioRequests = provider.api.getAlraVioRequests(ids);
            ArrayList<AlraVioResponse> responses;
            if (provider.isSuccess(alraVioRequests)) {
                JSONArray jsonArray = alraVioRequests.optJSONArray("long_process");
                if (jsonArray == null) {
                    BringgLog.error("AlraVioRequestProvider", "toAlraVioList jsonArray==null");
                    responses = null;
                } else {
                    responses = new ArrayList<>();
                    // Entries that are not JSON objects are logged with their index and skipped,
                    // so the list can be shorter than the array; an empty array gives an empty
                    // list that still reaches the listener.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jAlraVio = jsonArray.optJSONObject(i);
                        if (jAlraVio == null) {
                            BringgLog.error("AlraVioRequestProvider",
                                    "toAlraVioList jAlraVio==null, index = " + i);
                        } else {
                            responses.add(new AlraVioResponse(jAlraVio));
                        }
                    }
                }
            } else {
                BringgLog.error("AlraVioRequestProvider", "getAlraVioRequestsByIds success==false");
                responses = null;
            }
            // A failed reply or a missing array skips the listener for this pass, and the loop
            // tries again after the next wait.
            if (responses == null) {
                BringgLog.error("AlraVioRequestPolling", "alraVioResponses = null");
                continue;
            }
            polling.listener.onAlraVioRequestPollingResponse(responses);
        }
    }
}
