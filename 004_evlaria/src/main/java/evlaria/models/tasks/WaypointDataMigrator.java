/*
 * Copies driver-side waypoint data from local waypoints onto freshly received ones, matched by id,
 * and returns the ones that gained anything. The Task overload passes the task's waypoints to the
 * list overload. The list overload changes the updated waypoints in place, and the returned list
 * holds those same objects.
 */
package evlaria.models.tasks;

import androidx.annotation.NonNull;

import evlaria.models.DoneQuestion;
import evlaria.models.NoteData;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries what the driver did on a waypoint (notes, answered questions, collected tip, times)
 * from the copy held here onto the copy a server update brought, waypoint by waypoint.
 */
public class WaypointDataMigrator {

    @NonNull
    public List<Waypoint> migrateLocalWaypointData(@NonNull Task localTask, @NonNull List<Waypoint> updatedWaypoints) {
        return migrateLocalWaypointData(localTask.getWayPoints(), updatedWaypoints);
    }

    /** Returns the updated waypoints that received local data. */
    @NonNull
    public List<Waypoint> migrateLocalWaypointData(@NonNull List<Waypoint> localWaypoints, @NonNull List<Waypoint> updatedWaypoints) {
        List<Waypoint> preserved = new ArrayList<>();
        for (Waypoint updated : updatedWaypoints) {
            Waypoint local = null;
            for (Waypoint candidate : localWaypoints) {
                // Matching is a linear scan for each updated waypoint, taking the first local
                // waypoint with the same id.
                if (candidate.getId() == updated.getId()) {
                    local = candidate;
                    break;
                }
            }
            // With no local counterpart there is nothing to carry, and the same object on both
            // sides would only copy onto itself.
            if (local == null || local == updated) continue;
            boolean changed = false;
            for (NoteData note : local.getNotes()) {
                // A note the updated waypoint already has (by note id) is kept as sent, so no note
                // is added twice.
                if (updated.getNoteById(note.getId()) == null) {
                    updated.addNote(note);
                    changed = true;
                }
            }
            for (DoneQuestion doneQuestion : local.getDoneQuestions()) {
                changed |= updated.markQuestionAsDone(doneQuestion);
            }
            // Local data only fills gaps: a collected tip is not cleared here, and a start time of
            // 0 or a null scan result counts as unset, so the server's value wins when both sides
            // have one.
            if (local.isTipCollected() && !updated.isTipCollected()) {
                updated.setTipCollected();
                changed = true;
            }
            if (updated.getStartedTime() == 0 && local.getStartedTime() != 0) {
                updated.setStartedTime(local.getStartedTime());
                changed = true;
            }
            if (updated.getScanResult() == null && local.getScanResult() != null) {
                updated.setScanResult(local.getScanResult());
                changed = true;
            }
            if (changed) preserved.add(updated);
        }
        return preserved;
    }
}
