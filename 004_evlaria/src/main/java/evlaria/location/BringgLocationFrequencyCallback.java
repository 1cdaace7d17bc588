/*
 * Builds LocationUpdateParams on demand from what the providers answer at call time: the
 * configuration, the highest-priority task and its run, the battery state and whether any task is
 * started. Whenever the base frequency changes, a freshly built set is pushed to the
 * SimpleLocationReporter. No state is kept between calls beyond the five injected collaborators,
 * so two calls can return different params if any provider's answer changed in between.
 */
package evlaria.location;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Priority;

import evlaria.content.RunDataProvider;
import evlaria.location.locationreport.SimpleLocationReporter;
import evlaria.location.updates.LocationFrequencyCallback;
import evlaria.location.updates.LocationUpdateParams;
import evlaria.models.configuration.Configuration;
import evlaria.models.configuration.LocationFrequencyConfig;
import evlaria.models.configuration.LocationUpdateConfiguration;
import evlaria.models.tasks.Task;
import evlaria.providers.BatteryStateProvider;
import evlaria.providers.ConfigProvider;
import evlaria.providers.TaskProvider;

/**
 * How often locations are requested and reported: the GPS settings of the current task's run (or
 * the configuration's), the longer low-battery interval on a low battery, high accuracy while a task
 * is started, and every update reported while a started task shares the driver's location.
 */
public class BringgLocationFrequencyCallback implements LocationFrequencyCallback {
    @NonNull public final SimpleLocationReporter locationReporter;
    @NonNull public final TaskProvider taskProvider;
    @NonNull public final ConfigProvider configProvider;
    @NonNull public final BatteryStateProvider batteryStateProvider;
    @NonNull public final RunDataProvider runDataProvider;

    public BringgLocationFrequencyCallback(@NonNull SimpleLocationReporter locationReporter, @NonNull TaskProvider taskProvider,
                                           @NonNull ConfigProvider configProvider, @NonNull BatteryStateProvider batteryStateProvider,
                                           @NonNull RunDataProvider runDataProvider) {
        this.locationReporter = locationReporter;
        this.taskProvider = taskProvider;
        this.configProvider = configProvider;
        this.batteryStateProvider = batteryStateProvider;
        this.runDataProvider = runDataProvider;
    }

    @Override
    public void onLocationUpdateBaseFrequencyChanged() {
        // Rebuilds the params from scratch rather than adjusting the previous ones, so a changed
        // battery state or task is picked up on every call.
        locationReporter.setUpdateParams(createLocationUpdateParams());
    }

    @NonNull
    @Override
    public LocationUpdateParams createLocationUpdateParams() {
        Configuration configuration = configProvider.getConfiguration();
        LocationFrequencyConfig frequencyConfig = configuration.getLocationFrequencyConfig();
        Task task = taskProvider.getHighestPriorityTask();
        // The task's run id is used only when runDataProvider finds that run. With no
        // highest-priority task, or an unknown run, 0 is passed to getLocationUpdateConfiguration
        // instead.
        long runId = task != null && runDataProvider.getRunById(task.getRunId()) != null ? task.getRunId() : 0;
        LocationUpdateConfiguration gps = frequencyConfig.getLocationUpdateConfiguration(runId);
        // The battery is read at call time. For example, with low-battery and normal intervals of
        // 120 000 and 10 000 ms, a low battery gives 120 000.
        long interval = batteryStateProvider.getBatteryState().isLow()
                ? gps.getLowBatteryLocationUpdateIntervalMillis() : gps.getLocationUpdateIntervalMillis();
        boolean taskStarted = taskProvider.hasStartedTasks();
        // This value is used twice: it is both the lower bound of the third argument and an
        // argument of its own.
        long reportInterval = frequencyConfig.getMaxTimeBetweenReportsMillis();
        // The third argument is never shorter than the chosen interval. For example, an interval
        // of 10 000 ms with a report interval of 60 000 gives 60 000, while 120 000 with 60 000
        // gives 120 000. The last flag is true only when a task is started and the configuration
        // enables share location.
        return new LocationUpdateParams(LocationFrequencyConfig.LOCATION_REQUEST_FASTEST_INTERVAL, interval,
                Math.max(interval, reportInterval),
                taskStarted ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                reportInterval, taskStarted && configuration.getShowShareLocation());
    }
}
