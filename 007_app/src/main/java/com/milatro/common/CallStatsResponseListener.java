/*
 * Handles a successful upload of call statistics by pruning the stored copy in preferences. The
 * stored "stats" value is read as a JSON array of single-key objects keyed by call id, each
 * holding an array of single-key samples keyed by a timestamp. On success, samples of this call
 * that fall inside the uploaded time range are dropped. A call entry left with no samples is
 * removed, and the whole preference is removed once no call entries remain. The start and end
 * times come from the request's sender and mark exactly which samples were uploaded.
 */
package com.milatro.common;

import android.content.Context;

import app.state.PreferenceStore;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallStatsResponseListener implements Response.Listener<JSONObject> {
    public final long endTime;
    public final Context context;
    public final String callId;
    public final long startTime;

    public CallStatsResponseListener(Context context, String callId, long endTime, long startTime) {
        this.context = context;
        this.callId = callId;
        this.endTime = endTime;
        this.startTime = startTime;
    }

    @Override
    public void onResponse(JSONObject response) {
        response.toString();
        try {
            int r = response.getInt("r");
            // Only a response whose code is 0 changes stored data; any other code leaves every
            // sample in place.
            if (r == 0) {
                String storedStats = PreferenceStore.getInstance(context).getValue("stats");
                if (storedStats != null && storedStats.length() > 0) {
                    JSONArray callStats = new JSONArray(storedStats);
                    int index = 0;
                    for (int i = 0; i < callStats.length(); i++) {
                        JSONObject callStat = callStats.getJSONObject(i);
                        // Only the first key of each entry is read, since every entry holds a
                        // single call id.
                        String id = callStat.keys().next();
                        if (id.equals(callId)) {
                            index = i;
                            break;
                        }
                    }
                    JSONObject stat = callStats.getJSONObject(index);
                    if (stat != null) {
                        JSONArray stats = stat.getJSONArray(callId);
                        if (stats != null && stats.length() > 0) {
                            JSONArray newStats = new JSONArray();
                            for (int i = 0; i < stats.length(); i++) {
                                JSONObject sample = stats.getJSONObject(i);
                                long time = Long.parseLong(sample.keys().next());
                                // Keeps only samples outside the closed range. With start 100 and
                                // end 200, samples at 50, 150 and 250 become 50 and 250.
                                if (time > endTime || time < startTime) {
                                    newStats.put(sample);
                                }
                            }
                            // Every sample was uploaded, so the call's whole entry is left out of
                            // the rebuilt array.
                            if (newStats.length() == 0) {
                                JSONArray newCallStats = new JSONArray();
                                for (int i = 0; i < callStats.length(); i++) {
                                    if (i != index) {
                                        newCallStats.put(callStats.getJSONObject(i));
                                    }
                                }
                                if (newCallStats.length() > 0) {
                                    PreferenceStore.getInstance(context).putValue("stats", newCallStats.toString());
                                } else {
                                    PreferenceStore.getInstance(context);
                                    PreferenceStore.editor.remove("stats");
                                    PreferenceStore.editor.commit();
                                }
                            } else {
                                // Writes the reduced samples back into the same slot, so the order
                                // of calls stays the same.
                                stat.put(callId, newStats);
                                callStats.put(index, stat);
                                PreferenceStore.getInstance(context).putValue("stats", callStats.toString());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // The stored value is only written as the last step, so a JSON error before that, such
            // as a missing "r", leaves it unchanged.
            e.printStackTrace();
        }
    }
}
