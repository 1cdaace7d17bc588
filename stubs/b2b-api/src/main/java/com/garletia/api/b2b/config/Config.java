// Stand-in for the B2B provider (partner manager) API, not served: partner settings by name.
package com.garletia.api.b2b.config;

public interface Config {
  Object get(String key);
}
