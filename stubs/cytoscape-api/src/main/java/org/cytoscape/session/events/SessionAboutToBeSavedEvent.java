package org.cytoscape.session.events;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cytoscape.event.AbstractCyEvent;

// Stand-in for the Cytoscape 3 session API: a session is about to be saved; apps add their files.
public final class SessionAboutToBeSavedEvent extends AbstractCyEvent<Object> {
    private final Map<String, List<File>> appFiles = new HashMap<>();

    public SessionAboutToBeSavedEvent(Object source) {
        super(source, SessionAboutToBeSavedListener.class);
    }

    public void addAppFiles(String appName, List<File> files) {
        appFiles.put(appName, files);
    }

    public Map<String, List<File>> getAppFileListMap() {
        return appFiles;
    }
}
