// Stand-in for the B2B provider (partner manager) API, not served: a message to track, by named parts (content, edi, filename).
package com.garletia.api.b2b.transmission;

public interface Transmission {
  void put(String key, Object value);
}
