// Stand-in for the Cytoscape 3 vizmap API: a switch tying visual properties together (such as node width and height).
package org.cytoscape.view.vizmap;

public final class VisualPropertyDependency<T> {
    private final String idString;
    private boolean enabled;

    public VisualPropertyDependency(String idString, boolean enabled) {
        this.idString = idString;
        this.enabled = enabled;
    }

    public String getIdString() {
        return idString;
    }

    public boolean isDependencyEnabled() {
        return enabled;
    }

    public void setDependency(boolean enable) {
        this.enabled = enable;
    }
}
