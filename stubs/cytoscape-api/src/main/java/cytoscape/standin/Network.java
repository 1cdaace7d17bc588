package cytoscape.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.CyRow;
import org.cytoscape.model.CyTable;

// Stand-in for the Cytoscape 3 desktop's network model: nodes, edges and their default tables, in memory.
public final class Network implements CyNetwork {
    private final Long suid = Desktop.nextSuid();
    private final Map<Long, CyNode> nodes = new LinkedHashMap<>();
    private final Map<Long, CyEdge> edges = new LinkedHashMap<>();
    private final Table nodeTable, edgeTable, networkTable;

    Network(Desktop desktop) {
        nodeTable = new Table("node", desktop);
        edgeTable = new Table("edge", desktop);
        networkTable = new Table("network", desktop);
        for (Table t : new Table[] {nodeTable, edgeTable, networkTable}) {
            t.createColumn(SUID, Long.class, true);
            t.createColumn(NAME, String.class, false);
        }
        nodeTable.createColumn(SELECTED, Boolean.class, false);
        edgeTable.createColumn(SELECTED, Boolean.class, false);
        edgeTable.createColumn("interaction", String.class, false);
        networkTable.getRow(suid);
    }

    @Override
    public Long getSUID() {
        return suid;
    }

    @Override
    public CyNode addNode() {
        Node node = new Node();
        nodes.put(node.suid, node);
        nodeTable.getRow(node.suid).set(SELECTED, false);
        return node;
    }

    @Override
    public CyEdge addEdge(CyNode source, CyNode target, boolean directed) {
        if (!containsNode(source) || !containsNode(target))
            throw new IllegalArgumentException("both nodes must belong to the network");
        Edge edge = new Edge(source, target, directed);
        edges.put(edge.suid, edge);
        edgeTable.getRow(edge.suid).set(SELECTED, false);
        return edge;
    }

    @Override
    public boolean containsNode(CyNode node) {
        return node != null && nodes.get(node.getSUID()) == node;
    }

    @Override
    public boolean containsEdge(CyEdge edge) {
        return edge != null && edges.get(edge.getSUID()) == edge;
    }

    @Override
    public CyEdge getEdge(long id) {
        return edges.get(id);
    }

    @Override
    public int getEdgeCount() {
        return edges.size();
    }

    @Override
    public List<CyNode> getNodeList() {
        return new ArrayList<>(nodes.values());
    }

    @Override
    public List<CyEdge> getEdgeList() {
        return new ArrayList<>(edges.values());
    }

    @Override
    public List<CyEdge> getAdjacentEdgeList(CyNode node, CyEdge.Type type) {
        List<CyEdge> found = new ArrayList<>();
        for (CyEdge e : edges.values())
            if (matches(e, node, null, type))
                found.add(e);
        return found;
    }

    @Override
    public List<CyEdge> getConnectingEdgeList(CyNode source, CyNode target, CyEdge.Type type) {
        List<CyEdge> found = new ArrayList<>();
        for (CyEdge e : edges.values())
            if (matches(e, source, target, type))
                found.add(e);
        return found;
    }

    /** Whether the edge touches node (and other, when given) in the way type asks, seen from node. */
    private static boolean matches(CyEdge e, CyNode node, CyNode other, CyEdge.Type type) {
        boolean out = e.getSource() == node && (other == null || e.getTarget() == other);
        boolean in = e.getTarget() == node && (other == null || e.getSource() == other);
        switch (type) {
            case UNDIRECTED: return !e.isDirected() && (out || in);
            case OUTGOING: return e.isDirected() && out;
            case INCOMING: return e.isDirected() && in;
            case DIRECTED: return e.isDirected() && (out || in);
            default: return out || in;
        }
    }

    @Override
    public CyRow getRow(CyIdentifiable entry) {
        return getRow(entry, DEFAULT_ATTRS);
    }

    /**
     * The tableName argument is ignored in this stub, so every call reads the single node, edge or
     * network table. Likewise getTable gives that one table for both the local and default
     * namespaces and null for any other, such as hidden, whereas Cytoscape keeps separate local,
     * shared and hidden tables.
     */
    @Override
    public CyRow getRow(CyIdentifiable entry, String tableName) {
        Table table = entry == this ? networkTable : entry instanceof CyNode ? nodeTable : entry instanceof CyEdge ? edgeTable : null;
        if (table == null || (entry != this && !(containsNode(asNode(entry)) || containsEdge(asEdge(entry)))))
            throw new IllegalArgumentException("no row for " + entry + " in network " + suid);
        return table.getRow(entry.getSUID());
    }

    private static CyNode asNode(CyIdentifiable entry) {
        return entry instanceof CyNode ? (CyNode) entry : null;
    }

    private static CyEdge asEdge(CyIdentifiable entry) {
        return entry instanceof CyEdge ? (CyEdge) entry : null;
    }

    @Override
    public CyTable getDefaultNodeTable() {
        return nodeTable;
    }

    @Override
    public CyTable getDefaultEdgeTable() {
        return edgeTable;
    }

    @Override
    public CyTable getDefaultNetworkTable() {
        return networkTable;
    }

    @Override
    public CyTable getTable(Class<? extends CyIdentifiable> type, String namespace) {
        if (!LOCAL_ATTRS.equals(namespace) && !DEFAULT_ATTRS.equals(namespace))
            return null;
        return CyNode.class.isAssignableFrom(type) ? nodeTable : CyEdge.class.isAssignableFrom(type) ? edgeTable
                : CyNetwork.class.isAssignableFrom(type) ? networkTable : null;
    }

    @Override
    public String toString() {
        return "network " + suid + " '" + networkTable.getRow(suid).get(NAME, String.class) + "'";
    }

    static final class Node implements CyNode {
        final Long suid = Desktop.nextSuid();

        @Override
        public Long getSUID() {
            return suid;
        }

        @Override
        public String toString() {
            return "node " + suid;
        }
    }

    static final class Edge implements CyEdge {
        final Long suid = Desktop.nextSuid();
        private final CyNode source, target;
        private final boolean directed;

        Edge(CyNode source, CyNode target, boolean directed) {
            this.source = source;
            this.target = target;
            this.directed = directed;
        }

        @Override
        public Long getSUID() {
            return suid;
        }

        @Override
        public CyNode getSource() {
            return source;
        }

        @Override
        public CyNode getTarget() {
            return target;
        }

        @Override
        public boolean isDirected() {
            return directed;
        }

        @Override
        public String toString() {
            return "edge " + suid;
        }
    }
}
