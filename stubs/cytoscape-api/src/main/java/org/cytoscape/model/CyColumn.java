// Stand-in for the Cytoscape 3 model API: a typed column of a table.
package org.cytoscape.model;

public interface CyColumn {
    String getName();

    Class<?> getType();

    Class<?> getListElementType();

    boolean isImmutable();

    CyTable getTable();
}
