/*
 * Runs a set of child configurations on one background thread and acts as their combined
 * configuration. start creates a HandlerThread and passes its Handler to every child and to a
 * LooperThread. Children can only be added while inactive; adding after start throws. stopTracking
 * stops every child, clears the list, cancels the ticks and quits the looper, so a later start
 * needs the children added again.
 */
package evlaria.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.logging.BringgLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceConfigurationChangedTracker extends DeviceConfiguration {
    private static final String LOG_TAG = "DeviceConfigurationChangedTracker";

    public final CopyOnWriteArrayList<DeviceConfiguration> configurations = new CopyOnWriteArrayList<>();
    public LooperThread looperThread;

    public DeviceConfigurationChangedTracker(@NonNull DeviceConfigurationReporterApi reporterApi, TimerCollectionsListenersController tickRegistrable) {
        super(reporterApi);
        looperThread = new LooperThread(tickRegistrable);
    }

    public void addDeviceConfiguration(DeviceConfiguration modesChecker){
        if(!isActive()){
            configurations.add(modesChecker);
        }else{
            throw new RuntimeException("cannot add DeviceConfiguration after start");
        }
    }

    public void start(){
        if(isActive()) {
            BringgLog.error(LOG_TAG, "call start when already started");
            return;
        }

        // A new thread is made on each start; stopTracking quits its looper, which ends that
        // thread.
        HandlerThread handlerThread = new HandlerThread(DeviceConfigurationChangedTracker.class.getName());
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        startTracking(new Handler(looper));
    }

    public void stop(){
        if(!isActive()){
            BringgLog.error(LOG_TAG, "call stop when already stoped");
            return;
        }
        stopTracking();
    }

    @Override
    public void startTracking(@NonNull Handler handler) {
        super.startTracking(handler);
        for(DeviceConfiguration configurationChangedTracker : configurations){
            configurationChangedTracker.startTracking(handler);
        }
        // The interval is in seconds and the first delay in milliseconds. Here that is 300 s and 5
        // * 60 * 1000 = 300,000 ms, so the first tick and each later tick are five minutes apart.
        looperThread.start(handler, 300, 5 * 60 * 1000);
    }

    @Override
    public void stopTracking() {
        for(DeviceConfiguration configurationChangedTracker : configurations){
            configurationChangedTracker.stopTracking();
        }
        configurations.clear();
        looperThread.stop();
        // Must run before super.stopTracking, which sets handler to null.
        handler.getLooper().quit();
        super.stopTracking();
    }

    @Override
    public JsonObject toJson() {
        JsonObject main = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        for(DeviceConfiguration configurationChangedTracker : configurations){
            jsonArray.add(configurationChangedTracker.toJson());
        }
        main.add("DEVICE_CONFIGURATION", jsonArray);
        return main;
    }

    @Override
    public boolean needReport() {
        // Returns true as soon as any child needs a report. It returns false for an empty list, as
        // after stopTracking.
        for(DeviceConfiguration configurationChangedTracker : configurations){
            if (configurationChangedTracker.needReport()) {
                return true;
            }
        }
        return false;
    }

}
