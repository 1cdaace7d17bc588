// Stand-in for the Cytoscape 3 service API: base of an app's bundle activator, asking its bundle context for services.
package org.cytoscape.service.util;

import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class AbstractCyActivator implements BundleActivator {

    protected <S> S getService(BundleContext context, Class<S> serviceClass) {
        return context.getService(context.getServiceReference(serviceClass));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void registerService(BundleContext context, Object service, Class<?> serviceClass, Properties props) {
        Hashtable<String, Object> dict = new Hashtable<>();
        for (String key : props.stringPropertyNames())
            dict.put(key, props.getProperty(key));
        context.registerService((Class) serviceClass, service, dict);
    }

    public void stop(BundleContext context) {
    }
}
