/*
 * Groups tasks into clusters whose chosen waypoints share an exact address or lie closer than a
 * radius, then reports which kinds of cluster were found. generateClusters reads the configuration
 * to decide which passes to run. Each pass calls findClusters with a cluster type, and
 * findClusters asks canCluster whether each task's first or last waypoint qualifies. The
 * clusteredTasks set is shared state: each findClusters call clears it at the start and fills it
 * as tasks are placed or ruled out. Matching waypoints are also stamped with the cluster type as a
 * side effect.
 */
package evlaria.controllers.task;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import evlaria.models.configuration.Configuration;
import evlaria.models.tasks.ClusterArea;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;
import evlaria.providers.ConfigProvider;
import evlaria.util.LocationUtil;
import evlaria.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Logic class to generate cluster areas from a collection of tasks.
 * Notes:
 * We generate 2 types of cluster areas - pickup and drop off
 * Tasks can be grouped into 3 cluster types: pickup, pickup in inventory and drop off in inventory
 */
public class TaskClusterer {

    /**
     * Cluster type codes passed to canCluster and findClusters and written onto matched waypoints
     * through setClusterType. Types 1 and 2 look at a task's first waypoint, type 3 at its last.
     */
    public static final int CLUSTER_TYPE_PICKUP_NO_INVENTORY = 1;
    public static final int CLUSTER_TYPE_PICKUP_INVENTORY = 2;
    public static final int CLUSTER_TYPE_DROPOFF_INVENTORY = 3;

    /**
     * Copied into a LinkedHashSet, which drops duplicates but keeps the caller's order; that order
     * decides which task seeds each cluster.
     */
    public final Collection<Task> tasks;
    public final ConfigProvider configProvider;
    /**
     * Tasks already placed in a kept cluster or ruled out as seeds during the current findClusters
     * pass; partners found here are skipped.
     */
    public final Set<Task> clusteredTasks;

    public TaskClusterer(@NonNull Collection<Task> tasks, @NonNull ConfigProvider configProvider) {
        this.tasks = new LinkedHashSet<>(tasks);
        this.configProvider = configProvider;
        clusteredTasks = new HashSet<>();
    }

    @VisibleForTesting
    public boolean canCluster(@NonNull Task task, @NonNull Waypoint waypoint, int clusterType) {
        // A waypoint qualifies only with a non-empty extended address and both coordinates
        // accepted by LocationUtil.isValidCoordinate.
        final boolean isAddressChosen = !TextUtils.isEmpty(waypoint.getExtendedAddress()) &&
                LocationUtil.isValidCoordinate(waypoint.getLat()) &&
                LocationUtil.isValidCoordinate(waypoint.getLng());

        // For pickups, type 1 accepts any qualifying waypoint and type 2 also needs pickup
        // inventory on it, and task.areAllWayPointsNotDone() must hold. A task with type id 2 is
        // excluded unless the collection-pickup feature flag is on, while a null type id never
        // triggers that exclusion.
        final boolean pickupNoInventory = isAddressChosen &&
                (clusterType == CLUSTER_TYPE_PICKUP_NO_INVENTORY
                || (clusterType == CLUSTER_TYPE_PICKUP_INVENTORY && waypoint.containsPickupInventory())) &&
                task.areAllWayPointsNotDone() &&
                (configProvider.getConfiguration().getFeatureFlags().isClusterPickupOnCollectionEnabled() || !(task.getTaskTypeId() != null && task.getTaskTypeId() == 2));

        // Drop-off applies only to type 3: the waypoint must have inventories and
        // task.areAllWayPointsExceptTheLastDone() must hold.
        final boolean dropOffInventory = isAddressChosen &&
                clusterType == CLUSTER_TYPE_DROPOFF_INVENTORY &&
                waypoint.hasInventories() &&
                task.areAllWayPointsExceptTheLastDone();

        return pickupNoInventory || dropOffInventory;
    }

    /**
     * Generate clusters from the tasks inserted in the {@link TaskClusterer} instance
     *
     * @return cluster stats of found clusters
     */
    @NonNull
    public ClusterResult generateClusters() {
        // With cluster mode off, no pass runs and the result is built from code 0 alone.
        Configuration configuration = configProvider.getConfiguration();
        if (!configuration.isClusterMode()) {
            return new ClusterResult(0);
        }

        boolean horizonFound;
        List<ClusterArea> horizonClusters = new ArrayList<>();
        // The mode type picks the passes. Modes 1, 2 and 4 run a pickup pass, with type 1 for mode
        // 1 and type 2 otherwise, and modes 3 and 4 run a drop-off pass. Any other value runs
        // neither and yields code 0 with empty lists.
        int horizon = configuration.getClusterModeType();
        if ((horizonFound = horizon == 2 || horizon == 1 || horizon == 4)) {
            final Configuration config = configProvider.getConfiguration();
            final int clusterType = horizon == 1
                    ? CLUSTER_TYPE_PICKUP_NO_INVENTORY
                    : CLUSTER_TYPE_PICKUP_INVENTORY;
            final long timeThresholdInSeconds = config.getClusterTimeThreshold();
            final List<List<Task>> tasksClusters = findClusters(config.getClusterModeRadius(), clusterType, timeThresholdInSeconds);
            horizonClusters = new ArrayList<>(tasksClusters.size());
            for (final List<Task> cluster : tasksClusters) {
                horizonClusters.add(new ClusterArea(cluster, true));
            }
            // Reassigned so the flag means at least one pickup cluster was found, not merely that
            // the pass ran.
            horizonFound = !horizonClusters.isEmpty();
        }

        // The result code is a bit set: 1 when pickup clusters were found, 0x10 when drop-off
        // clusters were found. For example, mode 4 finding both gives 0x11 (17), and finding only
        // drop-offs gives 0x10.
        int result = horizonFound ? 1 : 0;
        ArrayList<ClusterArea> deliveriesClusters = new ArrayList<>();
        boolean deliveriesFound = false;
        // In mode 4 this second findClusters call clears clusteredTasks, so a task already in a
        // pickup cluster can also join a drop-off cluster.
        if (horizon == 3 || horizon == 4) {
            final Configuration config = configProvider.getConfiguration();
            final List<List<Task>> dropOffClusters = findClusters(config.getClusterModeRadius(),
                    CLUSTER_TYPE_DROPOFF_INVENTORY, config.getClusterTimeThreshold());
            deliveriesClusters = new ArrayList<>(dropOffClusters.size());
            for (final List<Task> cluster : dropOffClusters) {
                deliveriesClusters.add(new ClusterArea(cluster, false));
            }
            deliveriesFound = !deliveriesClusters.isEmpty();
        }

        if (deliveriesFound) {
            result |= 0x10;
        }

        return new ClusterResult(result, horizonClusters, deliveriesClusters);
    }


    /**
     * Takes each eligible task in iteration order as a seed and scans every task for partners
     * whose chosen waypoint matches the seed's. The inner loop also visits the seed itself, so an
     * accepted seed normally counts toward its own cluster. A seed that fails a check is marked
     * taken so later seeds cannot use it as a partner.
     */
    @NonNull
    public List<List<Task>> findClusters(final int radius, int clusterType, long timeThresholdInSeconds) {
        final List<List<Task>> clusters = new ArrayList<>();
        clusteredTasks.clear();

        for (Task task : tasks) {
            Task iTask = task;

            if ((iTask != null) && !clusteredTasks.contains(iTask) && !iTask.isFree()) {
                List<Task> clusteredTaskCollection = new ArrayList<>();
                // A seed that is empty, unavailable or already a cluster is marked taken at the
                // outer else instead.
                if (iTask.size() != 0 && iTask.isAvailable() && !iTask.isCluster()) {
                    final Waypoint iWp;
                    // Drop-off matches on the last waypoint and pickups on the first; partners use
                    // the same choice, so like waypoints are compared.
                    if (clusterType == CLUSTER_TYPE_DROPOFF_INVENTORY) {
                        iWp = iTask.getLastWayPoint();
                    } else {
                        iWp = iTask.getFirstWayPoint();
                    }
                    if (iWp != null && canCluster(iTask, iWp, clusterType)) {
                        for (Task jTask : tasks) {
                            // Partners must share the seed's run id, be accepted, not be a
                            // cluster, be non-empty and not be taken yet; tasks with run id 0
                            // group with other run id 0 tasks.
                            final boolean areTasksFromSameRun = iTask.getRunId() == jTask.getRunId();
                            final boolean canCluster = !jTask.isCluster() && jTask.isAccepted() &&
                                    (jTask.size() > 0) &&
                                    !clusteredTasks.contains(jTask);
                            if (areTasksFromSameRun && canCluster) {
                                Waypoint jWp;
                                if (clusterType == CLUSTER_TYPE_DROPOFF_INVENTORY) {
                                    jWp = jTask.getLastWayPoint();
                                } else {
                                    jWp = jTask.getFirstWayPoint();
                                }

                                if (jWp != null && canCluster(jTask, jWp, clusterType)) {
                                    boolean withinClusterThreshold = true;
                                    // The time window applies only to type 2, when both run ids
                                    // are 0 and both waypoints have a scheduled time; in every
                                    // other case the time check passes.
                                    if (clusterType == CLUSTER_TYPE_PICKUP_INVENTORY && iTask.getRunId() == 0 && jTask.getRunId() == 0) {
                                        if (iWp.hasScheduledAt() && jWp.hasScheduledAt()) {
                                            withinClusterThreshold = TimeUtil.areWithinTimeThreshold(iWp.getScheduledAt(), jWp.getScheduledAt(), timeThresholdInSeconds);
                                        }
                                    }
                                    if (withinClusterThreshold) {
                                        String iAddress = iWp.getExtendedAddress();
                                        // Either test suffices: an exact string match on a
                                        // non-empty seed address, or a distance strictly below
                                        // radius.
                                        boolean isClusteredByAddress = !TextUtils.isEmpty(iAddress) && iAddress.equals(jWp.getExtendedAddress());

                                        boolean isClusteredByDistanceBetween = LocationUtil.distanceBetween(iWp.getLat(), iWp.getLng(),
                                                jWp.getLat(), jWp.getLng()) < radius;

                                        if (isClusteredByAddress || isClusteredByDistanceBetween) {
                                            clusteredTaskCollection.add(jTask);
                                            // The stamp stays on the waypoint even if this
                                            // collection is later dropped for being too small.
                                            jWp.setClusterType(clusterType);
                                        }
                                    }
                                }
                            }
                        }

                        // With shouldClusterSingleTasks on, a one-task collection is kept;
                        // otherwise at least two are needed. For example, a seed plus one
                        // neighbour gives size 2 and is kept either way.
                        final int neededNumberOfClusteredTasks = configProvider.getConfiguration().getFeatureFlags().shouldClusterSingleTasks() ? 1 : 2;
                        if (clusteredTaskCollection.size() >= neededNumberOfClusteredTasks) {
                            // Only kept clusters mark their members as taken, so members of a
                            // dropped collection stay free to join a later seed's cluster.
                            clusteredTasks.addAll(clusteredTaskCollection);
                        } else {
                            // reset back, not enough tasks to form a cluster
                            clusteredTaskCollection = null;
                        }
                    } else {
                        // A seed with no chosen waypoint, or one that fails canCluster, is marked
                        // taken so later seeds skip it as a partner.
                        clusteredTasks.add(iTask);
                    }

                } else {
                    clusteredTasks.add(iTask);
                }
                // The collection is null after falling short, or empty when nothing matched, and
                // in both cases nothing is added.
                if (clusteredTaskCollection != null && !clusteredTaskCollection.isEmpty()) {
                    clusters.add(clusteredTaskCollection);
                }
            }
        }
        return clusters;
    }
}
