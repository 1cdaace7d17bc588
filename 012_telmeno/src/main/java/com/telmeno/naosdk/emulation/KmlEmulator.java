/*
 * Replays locations parsed from a KML file as LocationFix updates to an INAOLocationClient, once a
 * second on a java.util.Timer thread. setClient and setFilePath must be called before start, which
 * parses the file, resets position and schedules PlaybackTask. Each tick sends the location at
 * position, stamped with the current time, and wraps to the first after the last. stop cancels the
 * timer, reports the fix as unavailable and sets position to -1.
 */
package com.telmeno.naosdk.emulation;

import android.location.Location;

import com.telmeno.helpers.KmlParser;
import com.telmeno.helpers.Logger;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import java.util.Timer;
import java.util.TimerTask;

public class KmlEmulator {

    //---------------------------------------------------------
    //----------------------- Variables -----------------------
    //---------------------------------------------------------

    // Data
    private boolean replaying;
    private String filePath;
    /**
     * Index of the next location to send; -1 marks a stopped replay or a failed timer start.
     */
    private int position;
    private KmlParser kmlReader;
    private INAOLocationClient client;

    // Timer managing the periodic update
    private Timer timer;


    //---------------------------------------------------------
    //------------------------- Setter ------------------------
    //---------------------------------------------------------

    public void setFilePath (String path)
    {
        filePath = path;
    }


    //---------------------------------------------------------
    //---------------------- Starter/Stopper ------------------
    //---------------------------------------------------------

    public KmlEmulator()
    {
        replaying = false;
    }

    /**
     * Returns false after calling client.onError when already replaying, when the file cannot be
     * parsed or when the timer cannot be scheduled; each path uses client unchecked, so setClient
     * must come first.
     */
    public boolean start()
    {
        // This check precedes parsing, so a second start leaves the running task's kmlReader alone.
        if (replaying)
        {
            client.onError (NAOERRORCODE.GENERIC_ERROR, "ERROR : cannot start replay (object already in use)");
            Logger.error(this.getClass().getName(), "ERROR : cannot start replay (object already in use)");
            return false;
        }

        kmlReader = new KmlParser();
        if (!kmlReader.parseFile(filePath))
        {
            client.onError (NAOERRORCODE.GENERIC_ERROR, "ERROR : cannot read KML file");
            Logger.error(this.getClass().getName(), "ERROR : cannot read KML file");

            return  false;
        }

        // Set before scheduling so the first tick, 1000 ms later, sees 0 and announces
        // NAO_FIX_AVAILABLE.
        position = 0;
        if (!startTimer())
        {
            position = -1;
            kmlReader = null;
            return false;
        }
        else
        {
            replaying = true;
            Logger.debug(this.getClass().getName(), "Replay of file " + filePath + " has started");
            return true;
        }
    }

    public void stop()
    {
        // stopTimer also sends NAO_FIX_UNAVAILABLE whenever a client is set, even if no replay was
        // running.
        stopTimer();
        replaying = false;
        position = -1;
        kmlReader = null;
    }

    public void setClient(INAOLocationClient client)
    {
        this.client = client;
        // client.toString() here throws NullPointerException when client is null.
        Logger.debug(this.getClass().getName(), "KML emulator output interface registered to " + client.toString());
    }


    //---------------------------------------------------------
    //-------------------------- Timer ------------------------
    //---------------------------------------------------------

    private boolean startTimer()
    {
        boolean running = false;
        // A new Timer is made on each start; on a scheduling exception the error is reported and
        // timer is set back to null.
        timer = new Timer();
        try
        {
            // Start the Timer to startPeriodicReading the position periodically (1Hz)
            timer.scheduleAtFixedRate(new PlaybackTask(), 1000, 1000);
            running = true;
        }
        catch (Exception e)
        {
            client.onError (NAOERRORCODE.GENERIC_ERROR, "ERROR : cannot lausvn diffnch timer (" + e.toString() + ")");
            Logger.error(this.getClass().getName(), "ERROR : cannot lausvn diffnch timer (" + e.toString() + ")");
            timer = null;
        }

        return running;
    }

    private void stopTimer()
    {
        if (timer != null) {
            // Timer.cancel stops later ticks but lets a tick that is already running finish.
            timer.cancel();
        }

        if(client != null) {
            client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
        }
    }


    //---------------------------------------------------------
    //------------------------- Tasks -------------------------
    //---------------------------------------------------------

    /**
     * Periodically generating position from KML list
     */
    public class PlaybackTask extends TimerTask {

        /**
         * With three locations, ticks send indexes 0, 1 and 2. The fourth tick finds 3 out of
         * range and resets to 0, and the fifth sends index 0 again after a new NAO_FIX_AVAILABLE.
         */
        public void run()
        {
            // Runs before the range check, so with an empty file every tick announces availability
            // and sends nothing.
            if (position == 0) {
                client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
            }
            // Read once into a local so that stop clearing kmlReader cannot affect the check and
            // the getLocation call that follow.
            KmlParser reader = kmlReader;
            if ((reader != null) && (position >= 0) && (position < reader.getCount()))
            {
                if (client != null)
                {
                    // Set current loc to the client
                    Location location = reader.getLocation(position++);
                    location.setTime(System.currentTimeMillis());
                    Logger.debug("Nao location", "(lat,lon,alt) = "+location.getLatitude()+" , "+location.getLongitude()+" , "+location.getAltitude());
                    // Longitude comes before latitude in the LocationFix arguments, and the final
                    // true is passed for every fix.
                    LocationFix fix = new LocationFix(location.getTime(), location.getLongitude(), location.getLatitude(), location.getAltitude(),
                                                                        location.getAccuracy(), location.getBearing(), true);
                    client.onNewLocation(fix);
                }
            }
            else {
                // A -1 here, left by stop or a failed start, reports the fix as unavailable and
                // calls stop again.
                if (position >= 0) {
                    //loop
                    position = 0;
                }
                else {
                    //Stop emulator
                    if (client != null) {
                        client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
                    }
                    stop();
                }
            }
        }
    };
}
