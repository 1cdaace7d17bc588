package org.cytoscape.model;

import java.util.List;
import java.util.Map;

// Stand-in for the Cytoscape 3 model API: one row of a table (equations in cells are evaluated on get).
public interface CyRow {
    <T> T get(String columnName, Class<? extends T> type);

    Object getRaw(String columnName);

    <T> void set(String columnName, T value);

    boolean isSet(String columnName);

    Map<String, Object> getAllValues();

    CyTable getTable();
}
