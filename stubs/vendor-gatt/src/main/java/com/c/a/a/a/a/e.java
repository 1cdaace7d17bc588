// Stand-in for a phone vendor's BLE GATT SDK (short names): e is a descriptor.
package com.c.a.a.a.a;

import java.util.UUID;

public interface e {
    UUID a();
}
