package evlaria.models;

import androidx.annotation.Nullable;

/**
 * What changed the Bluetooth state reported to the server; the default carries no trigger id.
 */
public enum BluetoothTrigger {
    DEFAULT(null),
    BEACON(1);

    @Nullable
    private final Integer id;

    BluetoothTrigger(@Nullable Integer id) {
        this.id = id;
    }

    @Nullable
    public Integer getId() {
        return id;
    }
}
