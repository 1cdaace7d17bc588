// Stand-in for the sync core's logging base class: logs through java.util.logging under the subclass's name.
package de.prinonor.powerfolder.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Loggable {

    protected Logger getLogger() {
        return Logger.getLogger(getClass().getName());
    }

    protected boolean isFiner() {
        return getLogger().isLoggable(Level.FINER);
    }

    protected void logSevere(String message) {
        logSevere(message, null);
    }

    protected void logSevere(String message, Throwable t) {
        getLogger().log(Level.SEVERE, message, t);
    }

    protected void logWarning(String message) {
        logWarning(message, null);
    }

    protected void logWarning(String message, Throwable t) {
        getLogger().log(Level.WARNING, message, t);
    }

    protected void logFine(String message) {
        logFine(message, null);
    }

    protected void logFine(String message, Throwable t) {
        getLogger().log(Level.FINE, message, t);
    }

    protected void logFiner(String message) {
        getLogger().log(Level.FINER, message);
    }

    protected void logFiner(Throwable t) {
        getLogger().log(Level.FINER, String.valueOf(t), t);
    }
}
