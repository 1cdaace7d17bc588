/*
 * Keeps one group of cancellation reasons in insertion order, together with a map from each
 * reason's text to the reason itself. The text is then used to look up the reason's id and
 * mandatory actions. mergeFrom appends reasons from another category whose text is not already
 * known.
 */
package evlaria.models.configuration.task_cancel;

import androidx.annotation.NonNull;

import evlaria.models.configuration.TaskActionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TaskCancelCategory {

    private static final int NON_EXIST_REASON_ID = -1;
    private final ArrayList<String> reasons = new ArrayList<>();
    private final Map<String, TaskCancelReason> mappedReasons = new HashMap<>();

    public void add(@NonNull TaskCancelReason reason) {
        // Duplicate texts are appended to the list twice, while the map keeps only the last reason
        // added for that text.
        reasons.add(reason.getText());
        mappedReasons.put(reason.getText(), reason);
    }

    @NonNull
    public ArrayList<String> getReasons() {
        // Returns the internal list itself, so changes a caller makes also change this category.
        return reasons;
    }

    public int getReasonId(@NonNull String reasonText) {
        TaskCancelReason reason = mappedReasons.get(reasonText);
        return reason == null ? NON_EXIST_REASON_ID : reason.getId();
    }

    @NonNull
    public Set<TaskActionItem> getMandatoryActions(@NonNull String reason) {
        TaskCancelReason taskCancelReason = mappedReasons.get(reason);
        return taskCancelReason == null ? Collections.<TaskActionItem>emptySet() : taskCancelReason.getActions();
    }

    /**
     * The incoming texts keep their order and go after this category's own reasons. A text already
     * present keeps its existing reason, id and actions.
     */
    public void mergeFrom(@NonNull TaskCancelCategory category) {
        for (String reasonText : category.getReasons()) {
            if (!mappedReasons.containsKey(reasonText)) {
                reasons.add(reasonText);
                mappedReasons.put(reasonText, category.mappedReasons.get(reasonText));
            }
        }
    }

}
