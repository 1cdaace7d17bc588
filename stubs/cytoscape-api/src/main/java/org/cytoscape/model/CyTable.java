package org.cytoscape.model;

import java.util.Collection;

// Stand-in for the Cytoscape 3 model API: a table of rows keyed by SUID.
public interface CyTable {
    String getTitle();

    CyColumn getColumn(String columnName);

    <T> void createColumn(String columnName, Class<? extends T> type, boolean isImmutable);

    <T> void createListColumn(String columnName, Class<T> listElementType, boolean isImmutable);

    CyRow getRow(Object primaryKey);

    boolean rowExists(Object primaryKey);

    Collection<CyRow> getMatchingRows(String columnName, Object value);
}
