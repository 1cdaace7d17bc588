// Stand-in for the B2B provider (partner manager) API, not served: direction of a message.
package com.garletia.api.b2b;

public enum Direction {
  INBOUND, OUTBOUND
}
