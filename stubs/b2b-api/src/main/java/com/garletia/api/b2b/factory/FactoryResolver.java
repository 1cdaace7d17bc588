// Stand-in for the B2B provider (partner manager) API, not served: gives the factory of each API type.
package com.garletia.api.b2b.factory;

public interface FactoryResolver {
  <T> Factory<T> getFactory(Class<T> type);
}
