package org.cytoscape.service.util;

import java.util.Properties;

// Stand-in for the Cytoscape 3 service API: registers and hands out services and listeners.
public interface CyServiceRegistrar {
    <S> S getService(Class<S> serviceClass);

    void registerService(Object service, Class<?> serviceClass, Properties props);

    void unregisterService(Object service, Class<?> serviceClass);
}
