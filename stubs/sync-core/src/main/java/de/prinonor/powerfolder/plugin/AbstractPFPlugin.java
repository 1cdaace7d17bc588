// Stand-in for the sync core's plug-in base class: a named plug-in of a Controller, started and stopped by its host.
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.logging.Loggable;

public abstract class AbstractPFPlugin extends Loggable {

    private final Controller controller;

    protected AbstractPFPlugin(Controller controller) {
        this.controller = controller;
    }

    public abstract String getName();

    public abstract String getDescription();

    public void start() {
    }

    public void stop() {
    }

    protected Controller getController() {
        return controller;
    }

    @Override
    public String toString() {
        return getName();
    }
}
