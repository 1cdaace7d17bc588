// Stand-in for the B2B provider (partner manager) API, not served: kind of settings.
package com.garletia.api.b2b.config;

public enum ConfigType {
  X12
}
