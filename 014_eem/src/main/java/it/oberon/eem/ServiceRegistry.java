/*
 * Holds the shared service objects of one running application. Activator.initialize creates one
 * instance, fills it through the setters, and exposes it through Activator.getServiceRegistry.
 * Each set-by-setter field stays null until its setter runs, and nothing here synchronizes access.
 */
package it.oberon.eem;

import it.oberon.eem.a.PrinterRegistry;
import it.oberon.eem.c.SettingsReset;
import it.oberon.eem.http.Agent;
import it.oberon.eem.http.HttpHandler;
import it.oberon.eem.http.SnmpHandler;
import it.oberon.eem.http.SocketServer;

/**
 * The Class ServiceRegistry.
 */
public final class ServiceRegistry {
	
	/** The config defaults. */
	private SettingsReset configDefaults;
    private Agent agent;
    private HttpHandler monitor;
    private SnmpHandler component;
    private SocketServer statusNotifier;
    /**
     * The only member created with the registry and never replaced, so every call to
     * getPrinterRegistry returns the same instance.
     */
    private final PrinterRegistry printerRegistry = new PrinterRegistry();

    /**
     * Sets the config defaults.
     *
     * @param defaults the new config defaults
     */
    public final void setConfigDefaults(SettingsReset defaults) {
        configDefaults = defaults;
    }

    /**
     * Gets the config defaults.
     *
     * @return the config defaults
     */
    public final SettingsReset getConfigDefaults() {
        return configDefaults;
    }

    public final void setComponent(SnmpHandler c) {
        component = c;
    }

    /**
     * Returns the handler stored by setComponent; the getter and setter names differ.
     */
    public final SnmpHandler getSnmpHandler() {
        return component;
    }

    public final void setMonitor(HttpHandler h) {
        monitor = h;
    }

    public final HttpHandler getMonitor() {
        return monitor;
    }

    public final void setAgent(Agent a) {
        agent = a;
    }

    public final Agent getAgent() {
        return agent;
    }

    /** The printers of the current operation run. */
    public final PrinterRegistry getPrinterRegistry() {
        return printerRegistry;
    }

    
    
    public final SocketServer getStatusNotifier() {
		return statusNotifier;
	}

	public final void setStatusNotifier(SocketServer statusNotifier) {
		this.statusNotifier = statusNotifier;
	}

}
