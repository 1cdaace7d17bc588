// Stand-in for the Cytoscape 3 view API: a named, typed property of a node, edge or network view.
package org.cytoscape.view.model;

public final class VisualProperty<T> {
    private final String idString;
    private final Class<T> type;
    private final T defaultValue;
    private final Class<?> targetDataType;

    public VisualProperty(String idString, Class<T> type, T defaultValue, Class<?> targetDataType) {
        this.idString = idString;
        this.type = type;
        this.defaultValue = defaultValue;
        this.targetDataType = targetDataType;
    }

    public String getIdString() {
        return idString;
    }

    public Class<T> getRange() {
        return type;
    }

    public T getDefault() {
        return defaultValue;
    }

    public Class<?> getTargetDataType() {
        return targetDataType;
    }

    @Override
    public String toString() {
        return idString;
    }
}
