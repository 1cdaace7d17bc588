// Stand-in for the B2B provider (partner manager) API, not served: makes the provider's objects.
package com.garletia.api.b2b.factory;

public interface Factory<T> {
  T create();
}
