package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import evlaria.models.tasks.Task;

/**
 * Makes local inventory items for codes the driver scans that match no item. They get negative
 * ids until the server's answer replaces them with its own item.
 */
public final class InventoryGenerator {
    private static final AtomicLong NEXT_LOCAL_ID = new AtomicLong(-1);

    private InventoryGenerator() {
    }

    @NonNull
    public static InventoryItem createInventoryFromScanString(@NonNull Task task, long waypointId,
                                                              @NonNull String scanString, @Nullable String scanName) {
        String name = scanName == null || scanName.isEmpty() ? scanString : scanName;
        return new InventoryItem(NEXT_LOCAL_ID.getAndDecrement(), 0, name, 1, 1, 0, 0, waypointId, task.getId(), 0,
                scanString, false, "", Collections.emptyList(), null, true, scanString, 0, 0,
                Collections.emptyList(), "", BigDecimal.ZERO, null, 0, 0, 0, null, "", 0, "scan");
    }
}
