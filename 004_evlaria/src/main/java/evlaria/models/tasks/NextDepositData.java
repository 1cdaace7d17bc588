/*
 * Holds a deposit amount rounded to cents and an unmodifiable copy of the task ids, built either
 * directly or from the server's JSON.
 */
package evlaria.models.tasks;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cash the driver is to deposit next, and the tasks it was collected for.
 */
public class NextDepositData {
    @NonNull
    public final BigDecimal amount;
    @NonNull
    public final List<Long> taskIds;

    public NextDepositData(@NonNull BigDecimal amount, @NonNull List<Long> taskIds) {
        // Rounds half-up to two places: 12.345 becomes 12.35 and 7 becomes 7.00.
        this.amount = amount.setScale(2, RoundingMode.HALF_UP);
        this.taskIds = Collections.unmodifiableList(new ArrayList<>(taskIds));
    }

    /** From the server's answer: "amount" and "task_ids". */
    public NextDepositData(@NonNull JSONObject json) {
        // A missing amount counts as 0. BigDecimal.valueOf uses the double's shortest text, so 0.1
        // stays 0.1 before rounding.
        this(BigDecimal.valueOf(json.optDouble("amount", 0)), ids(json.optJSONArray("task_ids")));
    }

    private static List<Long> ids(JSONArray array) {
        List<Long> ids = new ArrayList<>();
        // A missing array gives no ids, and a non-numeric entry reads as 0.
        if (array != null) for (int i = 0; i < array.length(); i++) ids.add(array.optLong(i));
        return ids;
    }

    @NonNull
    @Override
    public String toString() {
        return "NextDepositData{amount=" + amount + ", taskIds=" + taskIds + '}';
    }
}
