package org.mule.modules.salesforce.config.tracking;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.mule.modules.salesforce.config.AbstractConfig;

/**
 * Keeps the configs that hold a valid session: a config enters on a successful login and leaves
 * when its session is destroyed or found dead.
 */
public class ConnectionTracker {
    private static final ConnectionTracker connectionTracker = new ConnectionTracker();

    private final Set<AbstractConfig> validSessions = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<AbstractConfig, Boolean>()));

    public static ConnectionTracker getConnectionTracker() {
        return connectionTracker;
    }

    public void addConnectionToValidSession(AbstractConfig config) {
        validSessions.add(config);
    }

    public void removeSession(AbstractConfig config) {
        validSessions.remove(config);
    }

    public boolean hasValidSession(AbstractConfig config) {
        return validSessions.contains(config);
    }
}
