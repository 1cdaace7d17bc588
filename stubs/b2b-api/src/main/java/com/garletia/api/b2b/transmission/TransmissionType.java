// Stand-in for the B2B provider (partner manager) API, not served: kind of transmission.
package com.garletia.api.b2b.transmission;

public enum TransmissionType {
  X12
}
