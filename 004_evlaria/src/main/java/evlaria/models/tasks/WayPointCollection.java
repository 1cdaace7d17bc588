/*
 * Wraps a private copy of a waypoint list and answers lookups by id, by the position field, and by
 * relative place in list order. It does no sorting, so the order is the one the list was given and
 * appended in.
 */
package evlaria.models.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The waypoints of a task in their route order.
 */
public class WayPointCollection implements Iterable<Waypoint> {
    @NonNull
    private final List<Waypoint> waypoints;

    public WayPointCollection(@NonNull Collection<Waypoint> waypoints) {
        this.waypoints = new ArrayList<>(waypoints);
    }

    @NonNull
    public List<Waypoint> getList() {
        // This is the live list, so changes made through it change this collection.
        return waypoints;
    }

    public int size() {
        return waypoints.size();
    }

    public boolean isEmpty() {
        return waypoints.isEmpty();
    }

    public void clear() {
        waypoints.clear();
    }

    public void add(@NonNull Waypoint waypoint) {
        waypoints.add(waypoint);
    }

    public void addAll(@NonNull Collection<Waypoint> more) {
        waypoints.addAll(more);
    }

    @Nullable
    public Waypoint getFirst() {
        return waypoints.isEmpty() ? null : waypoints.get(0);
    }

    @Nullable
    public Waypoint getLast() {
        return waypoints.isEmpty() ? null : waypoints.get(waypoints.size() - 1);
    }

    @Nullable
    public Waypoint getWayPointById(long id) {
        for (Waypoint waypoint : waypoints) {
            if (waypoint.getId() == id) return waypoint;
        }
        return null;
    }

    @Nullable
    public Waypoint getByPosition(int position) {
        // Matches the waypoint's position field, not the list index, and returns the first match.
        for (Waypoint waypoint : waypoints) {
            if (waypoint.getPosition() == position) return waypoint;
        }
        return null;
    }

    /**
     * The waypoint that comes offset places after the given one in route order, or null when the
     * given one is not here or the route is shorter.
     */
    @Nullable
    public Waypoint getClosestWayPoint(@Nullable Waypoint from, int offset) {
        if (from == null) return null;
        // indexOf relies on Waypoint.equals, which compares id and task id, so an equal copy of a
        // stop is found too.
        int index = waypoints.indexOf(from);
        if (index < 0) return null;
        int target = index + offset;
        // Negative offsets look back. In a list of three, index 1 with offset 2 gives null, and
        // with offset -1 gives the first waypoint.
        return target >= 0 && target < waypoints.size() ? waypoints.get(target) : null;
    }

    @NonNull
    @Override
    public Iterator<Waypoint> iterator() {
        return waypoints.iterator();
    }

    @Override
    public boolean equals(Object o) {
        // Two collections are equal when they hold equal waypoints in the same order.
        return o instanceof WayPointCollection && waypoints.equals(((WayPointCollection) o).waypoints);
    }

    @Override
    public int hashCode() {
        return waypoints.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return waypoints.toString();
    }
}
