package com.telmeno.naosdk.emulation;

import android.content.ContextWrapper;
import android.os.Handler;
import android.util.Log;

import com.telmeno.helpers.Logger;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for file-driven replays. A subclass supplies the file name, timing and per-tick step, and
 * this class owns the timer and the position cursor.
 */
public abstract class ReplayEmulator {

    protected File directory;
    protected String filePath;
    protected boolean replaying;
    protected Timer timer;
    protected int position;
    protected Handler handler;

    abstract public int getInitialDelay();
    abstract public int getPeriod();
    abstract public String getFileName();
    abstract public void prepare();  // prepare the emulator for reading emulation.
    abstract public boolean loadEmulation();  // read the emulation file
    abstract public void release(); //release emulation data
    abstract public void reportError(String error); //report error output
    abstract public int getStepCount(); //return the number of steps
    abstract public void step(); //Called on every timer tick

    public ReplayEmulator(ContextWrapper contextWrapper) {
        // The constructor calls getFileName before any subclass field is assigned, so an override
        // must return a constant rather than read its own fields.
        directory = contextWrapper.getExternalFilesDir(".nao");
        handler = new Handler(contextWrapper.getApplicationContext().getMainLooper());
        replaying = false;
        File file = new File(directory, getFileName());
        String absolutePath = file.getAbsolutePath();
        Log.d(this.getClass().getName(), "emulation file path " + absolutePath);
        setFilePath(absolutePath);
    }

    public void setFilePath(String path){
        filePath = path;
    }

    public boolean start()
    {
        // The replaying check comes first, so a call during an active replay leaves its data alone.
        if (replaying)
        {
            reportError("ERROR : cannot start replay (object already in use)");
            Logger.error(this.getClass().getName(), "ERROR : cannot start replay (object already in use)");
            return false;
        }

        // prepare always runs before loadEmulation, so the subclass has a fresh container to fill.
        prepare();
        if (!loadEmulation()) {
            reportError("ERROR : cannot read emulation file");
            Logger.error(this.getClass().getName(), "ERROR : cannot read KML file");
            return false;
        }

        // Position 0 is the first step. A value of -1 marks the replay as stopped.
        position = 0;
        if (!startTimer())
        {
            position = -1;
            release();
            return false;
        }
        else
        {
            replaying = true;
            Logger.debug(this.getClass().getName(), "Replay of file " + filePath + " has started");
            return true;
        }
    }

    public synchronized void stop()
    {
        cancelTimer();
        replaying = false;
        position = -1;
        release();
    }

    /**
     * Returns false and leaves timer null when scheduling throws, for example on a negative delay
     * or a period of zero or less.
     */
    private boolean startTimer()
    {
        boolean running = false;
        timer = new Timer();
        try
        {
            // Start the Timer to startPeriodicReading the position periodically
            timer.scheduleAtFixedRate(new ReadTask(), getInitialDelay(), getPeriod());
            running = true;
        }
        catch (Exception e1)
        {
            reportError("ERROR : cannot launch startPeriodicReading timer");
            timer = null;
        }

        return running;
    }

    private void cancelTimer()
    {
        if (timer != null) {
            timer.cancel();
        }
    }

    public class ReadTask extends TimerTask {

        /**
         * Runs on the Timer thread, not the main looper. step must advance position itself.
         * Reaching getStepCount wraps to 0, so the replay loops until stop is called. With zero
         * steps, every tick only resets position to 0.
         */
        public void run()
        {
            // Holds the emulator like stop, so release cannot clear the data during a tick.
            synchronized (ReplayEmulator.this) {
            if ((position >= 0) && (position < getStepCount()))
            {
                step();
            }
            else {
                if (position >= 0) {
                    //loop
                    position = 0;
                }
                else {
                    //Stop emulator
                    stop();
                }
            }
            }
        }
    };
}
