// Stand-in for a phone vendor's BLE GATT SDK (short names): h is a GATT service.
package com.c.a.a.a.a;

import java.util.UUID;

public interface h {
    UUID a();

    /** The characteristic with this uuid, or null. */
    d a(UUID uuid);
}
