/*
 * Replays enter or exit events from analytics_emulator.txt in the emulation directory using
 * ReplayEmulator's timer. On start, prepare makes an empty list and loadEmulation parses one Entry
 * per line. Ticks then run every 3000 ms after a 3000 ms delay, each step taking the next entry,
 * with the base class wrapping back to the first after the last. Read or parse failures go to the
 * analytics client's onError as GENERIC_ERROR.
 */
package com.telmeno.naosdk.emulation;

import android.content.ContextWrapper;

import com.telmeno.helpers.FileUtils;
import com.telmeno.models.AppConfig;
import com.telmeno.naosdk.api.INAOAnalyticsClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsEmulator extends  ReplayEmulator {

    /**
     * One parsed line; enter is true only when the kind is enter, in any letter case.
     */
    class Entry {
        public boolean enter = false;
        public String text = null;
        public Entry(boolean enter, String text) {
            this.enter = enter;
            this.text = text;
        }
    }

    //---------------------------------------------------------
    //----------------------- Variables -----------------------
    //---------------------------------------------------------

    private INAOAnalyticsClient client;
    private List<Entry> entries;
    private String analyticsKey;

    //---------------------------------------------------------
    //---------------------- Starter/Stopper ------------------
    //---------------------------------------------------------

    public AnalyticsEmulator(INAOAnalyticsClient client, ContextWrapper contextWrapper, String analyticsKey) {
        super(contextWrapper);
        this.client = client;
        this.analyticsKey = analyticsKey;
        // Stores both periods as the strings 60 and 1 in the shared AppConfig each time an
        // emulator is created.
        AppConfig.getInstance().putValue("ANALYTICS_UPLOAD_PERIOD", String.valueOf(60));
        AppConfig.getInstance().putValue("USERID_PERIOD", String.valueOf(1));
    }

    @Override
    public int getInitialDelay() {
        return 3000;
    }

    @Override
    public int getPeriod() {
        return 3000;
    }

    @Override
    public String getFileName() {
        return "analytics_emulator.txt";
    }

    @Override
    public boolean loadEmulation() {
        // Stays false on any caught failure, so ReplayEmulator.start reports the file as
        // unreadable and does not start the timer.
        boolean val = false;
            try {
                String jsonString = FileUtils.readFileToString(filePath);
                // Each line has the form "kind:text". For example, "enter : Lobby" gives
                // enter=true and text "Lobby". Any other kind gives false, and text after a second
                // colon is dropped. A line without a colon throws ArrayIndexOutOfBoundsException,
                // which is reported as an error like an IOException.
                String[] lines = jsonString.split("\n");
                for (int i=0; i<lines.length; i++) {
                    String[] fields = lines[i].split(":");
                    String text = fields[1].trim();
                    String enter = fields[0].trim();
                    Entry entry = new Entry(enter.equalsIgnoreCase("enter"), text);
                    entries.add(entry);
                }
                val = true;
            } catch (IOException | ArrayIndexOutOfBoundsException e) {
                reportError(e.getLocalizedMessage());
                e.printStackTrace();
            }
        return val;
    }

    @Override
    public void prepare() {
        // prepare runs before each load, so a restart fills a new list instead of appending to the
        // old one.
        entries = new ArrayList<Entry>();
    }
    @Override
    public void release() {
        entries = null;
    }

    @Override
    public void reportError(String error) {
        // Calls the client directly on the caller's thread; nothing is posted to the main Looper.
        client.onError(NAOERRORCODE.GENERIC_ERROR, error);;
    }

    @Override
    public int getStepCount() {
        return entries.size();
    }

    @Override
    public void step() {
        if (client != null ) {
            // position++ moves the shared cursor; ReadTask calls step only while position is below
            // getStepCount.
            Entry current = entries.get(position++);
            if(current.enter) {
            }
        }
    }
}
