// Stand-in for the B2B provider (partner manager) API, not served: lookup key of settings or transmissions.
package com.garletia.api.b2b.config;

public interface QueryObject {
  void put(String key, String value);
}
