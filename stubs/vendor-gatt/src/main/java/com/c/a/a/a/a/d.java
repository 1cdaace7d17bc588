// Stand-in for a phone vendor's BLE GATT SDK (short names): d is a characteristic.
package com.c.a.a.a.a;

import java.util.UUID;

public interface d {
    UUID a();

    /** The value. */
    byte[] b();

    boolean a(byte[] value);

    /** The descriptor with this uuid, or null. */
    e a(UUID uuid);
}
