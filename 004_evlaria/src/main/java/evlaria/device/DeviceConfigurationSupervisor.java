/*
 * Starts and stops the device configuration tracker according to the needReportMobileDiagnostics
 * flag. start registers for configuration updates first. If the flag is off, it records blockStart
 * so that onNewConfigurationSuccess can start the tracker later; otherwise it adds six
 * configurations and starts the tracker. A new configuration with the flag off stops a running
 * tracker and blocks again. stop clears blockStart and unregisters, so later configurations start
 * nothing. start, stop and onNewConfigurationSuccess are synchronized on this object.
 */
package evlaria.device;

import android.content.Context;

import androidx.annotation.NonNull;

import evlaria.configuration.ConfigurationChangedRegistrable;
import evlaria.logging.BringgLog;
import evlaria.models.configuration.Configuration;
import evlaria.models.configuration.ConfigurationConsumer;
import evlaria.providers.ConfigProvider;

public class DeviceConfigurationSupervisor implements ConfigurationConsumer {
    private static final String LOG_TAG = "DeviceConfigurationSupervisor";

    public final Context context;

    public final DeviceConfigurationReporterApi reporter;

    public final ConfigProvider configProvider;

    public final ConfigurationChangedRegistrable registrable;

    public DeviceConfigurationChangedTracker tracker;

    /**
     * True while a start was refused by configuration; only then can onNewConfigurationSuccess
     * start the tracker.
     */
    public boolean blockStart;

    /**
     * One instance serves both as the tracker's tick callback and as the timer that
     * NetworkDeviceConfiguration registers with.
     */
    public final TimerCollectionsListenersController timerListeners;

    public DeviceConfigurationSupervisor(@NonNull Context context,
                                         @NonNull DeviceConfigurationReporterApi deviceConfigurationReporter,
                                         @NonNull ConfigProvider configProvider,
                                         ConfigurationChangedRegistrable registrable){
        this.context = context;
        this.configProvider = configProvider;
        this.reporter = deviceConfigurationReporter;
        timerListeners = new TimerCollectionsListenersController();
        tracker = new DeviceConfigurationChangedTracker(reporter, timerListeners);
        this.registrable = registrable;
    }

    public synchronized void start(){
        registrable.register(this);
        // Reads the provider's current configuration, not one passed in. A start triggered from
        // onNewConfigurationSuccess therefore depends on the provider already holding the new
        // configuration.
        if(!configProvider.getConfiguration().needReportMobileDiagnostics()){
            blockStart = true;
            BringgLog.info(LOG_TAG, "DeviceConfigurationSupervisor.start() needReportMobileDiagnostics = false");
            return;
        }

        if(tracker.isActive()){
            BringgLog.error(LOG_TAG, "start() when already started");
            return;
        }

        // Children are added on every start because the tracker's stopTracking clears its list;
        // adding while the tracker is active would throw.
        tracker.addDeviceConfiguration(new PowerModeDeviceConfiguration(context, reporter));
        tracker.addDeviceConfiguration(new ChargingDeviceConfiguration(context, reporter));
        tracker.addDeviceConfiguration(new LocationDeviceConfiguration(context, reporter));
        tracker.addDeviceConfiguration(new NetworkDeviceConfiguration(context, reporter, timerListeners));
        tracker.addDeviceConfiguration(new PermissionDeviceConfiguration(context, reporter));
        tracker.addDeviceConfiguration(new BluetoothDeviceConfiguration(context, reporter));
        tracker.start();
    }

    public synchronized void stop(){
        blockStart = false;
        registrable.unregister(this);
        if(!tracker.isActive()){
            BringgLog.error(LOG_TAG, "stop() when already stoped");
            return;
        }
        tracker.stop();
    }

    @Override
    public synchronized void onNewConfigurationSuccess(@NonNull Configuration configuration) {
        if(blockStart && configuration.needReportMobileDiagnostics()) {
            BringgLog.info(LOG_TAG, "DeviceConfigurationSupervisor.onNewConfigurationSuccess() needReportMobileDiagnostics = true, startWasBlockedByConfiguration = true");
            // Cleared before starting; start() sets it again if the start is still blocked.
            blockStart = false;
            start();
        }

        // Checked after the first block, so a configuration with the flag on that just started the
        // tracker never stops it here.
        if(!configuration.needReportMobileDiagnostics() && tracker.isActive()) {
            BringgLog.info(LOG_TAG, "DeviceConfigurationSupervisor.onNewConfigurationSuccess() needReportMobileDiagnostics = false, isActive() = true");
            tracker.stop();
            blockStart = true;
        }
    }

    @Override
    public void onNewConfigurationFailed(int errorCode, Configuration configuration) {

    }
}
