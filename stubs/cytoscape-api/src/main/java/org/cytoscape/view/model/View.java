// Stand-in for the Cytoscape 3 view API: the view of one model object, holding visual property values and locked (bypass) values.
package org.cytoscape.view.model;

public interface View<S> {
    S getModel();

    <T, V extends T> void setVisualProperty(VisualProperty<? extends T> vp, V value);

    <T> T getVisualProperty(VisualProperty<T> vp);

    <T, V extends T> void setLockedValue(VisualProperty<? extends T> vp, V value);

    boolean isValueLocked(VisualProperty<?> vp);

    void clearValueLock(VisualProperty<?> vp);
}
