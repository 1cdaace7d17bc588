package cytoscape.standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.service.util.CyServiceRegistrar;

// Stand-in for the Cytoscape 3 desktop's service registry: services by type, and events handed to the listeners registered for them.
public final class Registrar implements CyServiceRegistrar {
    private final Map<Class<?>, List<Object>> services = new LinkedHashMap<>();
    private final Map<Object, Properties> properties = new LinkedHashMap<>();
    private final Desktop desktop;

    Registrar(Desktop desktop) {
        this.desktop = desktop;
    }

    /**
     * Services are kept under the exact type given at registration, and getService returns the
     * oldest one, ignoring its Properties, whereas Cytoscape resolves services through the OSGi
     * registry. fireEvent is not part of Cytoscape's CyServiceRegistrar, where events go through
     * CyEventHelper.
     */
    @Override
    public synchronized <S> S getService(Class<S> serviceClass) {
        List<Object> list = services.get(serviceClass);
        return list == null || list.isEmpty() ? null : serviceClass.cast(list.get(0));
    }

    /** All services registered under the type, oldest first. */
    public synchronized <S> List<S> getServices(Class<S> serviceClass) {
        List<S> found = new ArrayList<>();
        for (Object o : services.getOrDefault(serviceClass, List.of()))
            found.add(serviceClass.cast(o));
        return found;
    }

    public synchronized Properties getProperties(Object service) {
        return properties.get(service);
    }

    @Override
    public void registerService(Object service, Class<?> serviceClass, Properties props) {
        synchronized (this) {
            services.computeIfAbsent(serviceClass, k -> new ArrayList<>()).add(service);
            properties.put(service, props);
        }
        desktop.serviceRegistered(service, serviceClass);
    }

    @Override
    public void unregisterService(Object service, Class<?> serviceClass) {
        boolean removed;
        synchronized (this) {
            List<Object> list = services.get(serviceClass);
            removed = list != null && list.remove(service);
        }
        if (removed)
            desktop.serviceUnregistered(service, serviceClass);
    }

    /** Hands the event to each listener registered for it, on the calling thread. */
    public void fireEvent(AbstractCyEvent<?> event) {
        for (Object listener : getServices(event.getListenerClass())) {
            try {
                Method handler = event.getListenerClass().getMethod("handleEvent", event.getClass());
                handler.invoke(listener, event);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.err.println("Listener " + listener.getClass().getName() + " failed on " + event.getClass().getSimpleName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }
}
