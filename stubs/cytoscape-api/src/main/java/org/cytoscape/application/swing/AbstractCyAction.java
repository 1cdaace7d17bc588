package org.cytoscape.application.swing;

import java.util.Map;

import javax.swing.AbstractAction;

import org.cytoscape.work.TaskFactory;

// Stand-in for the Cytoscape 3 Swing application API: an action configured by the title, preferredMenu and tooltip keys of its map.
public abstract class AbstractCyAction extends AbstractAction implements CyAction {
    private static final long serialVersionUID = 1L;
    private final String preferredMenu;
    private final TaskFactory taskFactory;

    public AbstractCyAction(Map<?, ?> configProps, TaskFactory taskFactory) {
        super((String) configProps.get("title"));
        this.preferredMenu = (String) configProps.get("preferredMenu");
        this.taskFactory = taskFactory;
        putValue(SHORT_DESCRIPTION, configProps.get("tooltip"));
    }

    @Override
    public String getName() {
        return (String) getValue(NAME);
    }

    @Override
    public String getPreferredMenu() {
        return preferredMenu;
    }

    @Override
    public boolean isEnabled() {
        return taskFactory == null || taskFactory.isReady();
    }
}
