package org.cytoscape.model;

import java.util.List;

// Stand-in for the Cytoscape 3 model API: a network of nodes and edges with its default tables.
public interface CyNetwork extends CyIdentifiable {
    String NAME = "name";
    String SELECTED = "selected";
    String LOCAL_ATTRS = "LOCAL_ATTRS";
    String DEFAULT_ATTRS = "USER";

    CyNode addNode();

    CyEdge addEdge(CyNode source, CyNode target, boolean directed);

    boolean containsNode(CyNode node);

    boolean containsEdge(CyEdge edge);

    CyEdge getEdge(long suid);

    int getEdgeCount();

    List<CyNode> getNodeList();

    List<CyEdge> getEdgeList();

    List<CyEdge> getAdjacentEdgeList(CyNode node, CyEdge.Type type);

    List<CyEdge> getConnectingEdgeList(CyNode source, CyNode target, CyEdge.Type type);

    CyRow getRow(CyIdentifiable entry);

    CyRow getRow(CyIdentifiable entry, String tableName);

    CyTable getDefaultNodeTable();

    CyTable getDefaultEdgeTable();

    CyTable getDefaultNetworkTable();

    /** The table of the given type (CyNode, CyEdge or CyNetwork) and namespace, or null. */
    CyTable getTable(Class<? extends CyIdentifiable> type, String namespace);
}
