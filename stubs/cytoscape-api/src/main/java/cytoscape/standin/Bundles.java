/*
 * Builds, as JDK proxies, the bundle context and bundle handed to an app's activator; unlike an
 * OSGi framework, they offer only the methods handled in the switches here, and any other method
 * throws UnsupportedOperationException.
 */
package cytoscape.standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

// Stand-in for the OSGi container of the Cytoscape 3 desktop: the bundle context an app's activator gets, and its bundle, whose entries are the app's class-path resources.
final class Bundles {
    private Bundles() {
    }

    static BundleContext context(Desktop desktop, Class<?> appClass) {
        Bundle bundle = proxy(Bundle.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getResource": return appClass.getClassLoader().getResource(strip((String) a[0]));
                case "getEntryPaths": return entryPaths(appClass, (String) a[0]);
                default: return unsupported(m.getName());
            }
        });
        return proxy(BundleContext.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getBundle": return bundle;
                // Unlike OSGi, which gives null when nothing of that type is registered, a
                // reference always comes back here; a class name given as a String fails the cast,
                // here and in registerService.
                case "getServiceReference": return reference((Class<?>) a[0]);
                case "getService": return desktop.registrar.getService(((Ref) Proxy.getInvocationHandler(a[0])).type);
                case "registerService": {
                    Properties props = new Properties();
                    Dictionary<?, ?> d = (Dictionary<?, ?>) a[2];
                    for (Enumeration<?> k = d == null ? Collections.emptyEnumeration() : d.keys(); k.hasMoreElements();) {
                        Object key = k.nextElement();
                        props.put(key, d.get(key));
                    }
                    desktop.registrar.registerService(a[1], (Class<?>) a[0], props);
                    // OSGi returns a ServiceRegistration here; this stub returns null.
                    return null;
                }
                default: return unsupported(m.getName());
            }
        });
    }

    private static Object unsupported(String name) {
        throw new UnsupportedOperationException(name + " is not offered by the stand-in host");
    }

    private static String strip(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /** The paths of the entries right under a directory entry (directories end with '/'), or null if it has none. */
    private static Enumeration<String> entryPaths(Class<?> appClass, String path) throws IOException {
        String dir = strip(path);
        if (!dir.isEmpty() && !dir.endsWith("/"))
            dir += "/";
        URL url = appClass.getClassLoader().getResource(dir);
        if (url == null)
            return null;
        TreeSet<String> entries = new TreeSet<>();
        if ("file".equals(url.getProtocol())) {
            File[] files;
            try {
                files = new File(url.toURI()).listFiles();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            if (files == null)
                return null;
            for (File f : files)
                entries.add(dir + f.getName() + (f.isDirectory() ? "/" : ""));
        } else if ("jar".equals(url.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    if (name.startsWith(dir) && !name.equals(dir)) {
                        int slash = name.indexOf('/', dir.length());
                        entries.add(slash < 0 ? name : name.substring(0, slash + 1));
                    }
                }
            }
        }
        return entries.isEmpty() ? null : Collections.enumeration(entries);
    }

    private static final class Ref implements InvocationHandler {
        final Class<?> type;

        Ref(Class<?> type) {
            this.type = type;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] a) {
            if (m.getName().equals("toString"))
                return "reference to " + type.getName();
            return unsupported(m.getName());
        }
    }

    private static ServiceReference<?> reference(Class<?> type) {
        return (ServiceReference<?>) Proxy.newProxyInstance(Bundles.class.getClassLoader(), new Class<?>[] {ServiceReference.class}, new Ref(type));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(Bundles.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class)
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName();
            return h.invoke(p, m, a);
        }));
    }
}
