package cn.com.belrezo.ext.autoconfigure.logger;

import org.springframework.boot.logging.logback.LogbackLoggingSystem;

/**
 * Logback logging system that keeps its configuration while the application runs: a context
 * refresh (e.g. of Spring Cloud) does not clean it up, only a close does. Chosen with the system
 * property {@code org.springframework.boot.logging.LoggingSystem} set to this class.
 */
public class NonRefreshLogbackLoggingSystem extends LogbackLoggingSystem {

    private static volatile boolean canCleanUp = true;

    public NonRefreshLogbackLoggingSystem(ClassLoader classLoader) {
        super(classLoader);
    }

    public static void setCanCleanUp(boolean canCleanUp) {
        NonRefreshLogbackLoggingSystem.canCleanUp = canCleanUp;
    }

    @Override
    public void cleanUp() {
        if (canCleanUp) {
            super.cleanUp();
        }
    }
}
