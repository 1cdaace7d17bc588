// Stand-in for the B2B provider (partner manager) API, not served: handle of tracked transmissions that belong together.
package com.garletia.api.b2b.transmission;

public interface TransmissionSession {
}
