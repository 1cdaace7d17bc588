// Stand-in for the CAT monitoring client: the heartbeat's registry of status extensions.
package com.dianping.cat.status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StatusExtensionRegister {

    private static final StatusExtensionRegister INSTANCE = new StatusExtensionRegister();

    private final List<StatusExtension> extensions = new CopyOnWriteArrayList<>();

    private StatusExtensionRegister() {
    }

    public static StatusExtensionRegister getInstance() {
        return INSTANCE;
    }

    public void register(StatusExtension extension) {
        if (!extensions.contains(extension)) {
            extensions.add(extension);
        }
    }

    public List<StatusExtension> getStatusExtension() {
        return extensions;
    }
}
