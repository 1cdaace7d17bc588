package com.telvizo.labs.enviz.attributes;

import com.telvizo.labs.lsiutils.MiscUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cytoscape.equations.Equation;
import org.cytoscape.model.CyColumn;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.CyRow;
import org.cytoscape.model.CyTable;

/**
 * Static methods for reading and writing subnetwork values from and to Cyto
 * columns.
 */
public class AttributeWriter {

    /**
     * Getting a subnetwork's table value information from a pre-defined column.
     *
     * @param net the network storing the attributes
     * @param obj the cyIdentifiable to get the attribute from
     * @param key the attribute type i.e.: "label" / "name" / "degree"
     * @param type the class that can get the attribute i.e. String.class,
     * Double.class, etc...
     * @return Object that holds the data to be retrieved, must be cast to read
     */
    public static final <T> T getValue(CyNetwork net, CyIdentifiable obj, String key, Class<T> type) {
        CyRow row = net.getRow(obj);
        return row.get(key, type);
    }

    /**
     * Determines whether a CyIdentifiable has a value set or not.
     *
     * @param net the network storing the attributes
     * @param obj
     * @param key
     * @return true if the value exists
     */
    public static final boolean hasValue(CyNetwork net, CyIdentifiable obj, String key) {
        // The column and row are checked before isSet, so a missing column or row yields false
        // instead of a failed lookup.
        CyTable tbl = getDefaultTable(net, obj);
        if (tbl.getColumn(key) == null) {
            return false;
        }
        if (!tbl.rowExists(obj.getSUID())) {
            return false;
        }
        return tbl.getRow(obj.getSUID()).isSet(key);
    }

    /**
     * Creates a new Column value for CyIdentifiable starting with the
     * CyNetwork.
     *
     * @param net the network storing the attributes
     * @param obj the CyIdentifiable to attach a new column attribute to
     * @param key the attribute type i.e.: "label" / "name" / "degree"
     * @param val the Object of the value assignment to be assigned to key.
     */
    public static final void setValue(CyNetwork net, CyIdentifiable obj, String key, Object val) {
        CyRow row = net.getRow(obj);
        if (row.getTable().getColumn(key) == null) {
            // The column type is fixed by the runtime class of the first value written (for a
            // non-empty list, of its first element), and the
            // column is created mutable. A null val with no column fails on getClass.
            if (val instanceof List && !((List) val).isEmpty() && ((List) val).get(0) != null) {
                row.getTable().createListColumn(key, ((List) val).get(0).getClass(), false);
            } else {
                row.getTable().createColumn(key, val.getClass(), false);
            }
        }
        row.set(key, val);
    }

    /**
     * Sets the equation for the cyIdentifiable from the Network.
     * <p>
     * @param net the network attributes
     * @param obj the CyIdentifiable to have onto an equation
     * @param key the field to get from the network
     * @param equation the Equation to set to the net at the Cyidentifiable
     */
    public static final void setEquation(CyNetwork net, CyIdentifiable obj, String key, Equation equation) {
        CyRow row = net.getRow(obj);
        if (row.getTable().getColumn(key) == null) {
            // The new column takes the equation's result type, not the Equation class.
            row.getTable().createColumn(key, equation.getType(), false);
        }
        row.set(key, equation);
    }

    /**
     * Clears the value of the given attribute for the CyIdentifiable, if the
     * column and row exist.
     * @param net
     * @param obj
     * @param key 
     */
    public static final void clearValue(CyNetwork net, CyIdentifiable obj, String key) {
        CyTable tbl = getDefaultTable(net, obj);
        if (tbl.getColumn(key) == null) {
            return;
        }
        if (!tbl.rowExists(obj.getSUID())) {
            return;
        }
        // Setting null clears the value. The call does nothing when the column or row is absent.
        tbl.getRow(obj.getSUID()).set(key, null);
    }

    // <editor-fold defaultstate="collapsed" desc="Utility Methods">
    public static final void copySubnetwork(CyNetwork netFrom, CyNetwork netTo, Collection nodes, Collection edges) {
        // The initial capacity scales with the node count; for example, 100 nodes gives 120.
        Map<CyNode, CyNode> copyMap = new HashMap<>((int) (1.2 * nodes.size()));

        // Copy the nodes
        for (CyNode n : (Collection<CyNode>) nodes) {
            // Nodes are copied first so each edge can find the copies of its endpoints. The copies
            // get new SUIDs in netTo.
            CyNode newN = netTo.addNode();
            copyMap.put(n, newN);
            copyRowAttributes(netFrom.getRow(n), netTo.getRow(newN));
        }

        // Copy the edges
        for (CyEdge e : (Collection<CyEdge>) edges) {
            CyNode newSource = copyMap.get(e.getSource());
            if (newSource == null) {
                // An edge whose endpoint is not in nodes is reported through MiscUtils. Nodes and
                // edges already added to netTo are not removed.
                MiscUtils.throwIllegalArgumentException("The CyEdge '" + org.cytoscape.utils.CyUtils.getName(netFrom, e)
                        + "' has a source CyNode that isn't a member of nodes!");
            }
            CyNode newTarget = copyMap.get(e.getTarget());
            if (newTarget == null) {
                MiscUtils.throwIllegalArgumentException("The CyEdge '" + org.cytoscape.utils.CyUtils.getName(netFrom, e)
                        + "' has a target CyNode that isn't a member of nodes!");
            }
            // Direction is kept from the source edge.
            CyEdge newE = netTo.addEdge(newSource, newTarget, e.isDirected());
            copyRowAttributes(netFrom.getRow(e), netTo.getRow(newE));
        }
    }

    public static final void copyRowAttributes(CyRow from, CyRow to) {
        CyTable fromTable = from.getTable();
        CyTable toTable = to.getTable();
        for (Map.Entry<String, Object> entry : from.getAllValues().entrySet()) {
            String attrName = entry.getKey();
            Object value = entry.getValue();
            // SUID is skipped because the target row keeps its own identity.
            if (CyIdentifiable.SUID.equals(attrName)) {
                continue;
            }

            // getRaw is checked because getAllValues holds the evaluated result. Equations are
            // copied as equations, not as their current values.
            if (from.getRaw(attrName) instanceof Equation) // Handle equations from source
            {
                Equation eq = (Equation) from.getRaw(attrName);
                if (toTable.getColumn(attrName) == null) {
                    toTable.createColumn(attrName, eq.getType(), false);
                }
                to.set(attrName, eq);
            } else {
                // Do not attempt to copy null values.
                if (value == null) {
                    // A null value is skipped, so the target keeps whatever value it already had
                    // rather than being cleared.
                    continue;
                }

                // Make sure we don't get confused by list columns
                CyColumn fromCol = fromTable.getColumn(attrName);
                CyColumn toCol = toTable.getColumn(attrName);

                // List columns must be created with createListColumn and their element type; a
                // plain column would not carry the element type.
                Class fromType = fromCol.getListElementType();
                if (fromType == null) {
                    // Not a list column
                    if (toCol == null) {
                        // An existing target column is reused as it is, and the source's
                        // immutability applies only when the column is newly created.
                        toTable.createColumn(attrName, fromCol.getType(), fromCol.isImmutable());
                    }
                } else {
                    // List column
                    if (toCol == null) {
                        toTable.createListColumn(attrName, fromType, fromCol.isImmutable());
                    }
                }
                to.set(attrName, value);
            }
        }
    }

    /**
     * Returns the table of the network that holds the attributes of the given
     * CyIdentifiable.
     */
    private static CyTable getDefaultTable(CyNetwork net, CyIdentifiable obj) {
        //getRow might be more efficient always
        if (obj instanceof CyNode) {
            return net.getDefaultNodeTable();
        } else if (obj instanceof CyEdge) {
            return net.getDefaultEdgeTable();
        } else if (obj instanceof CyNetwork) {
            return net.getDefaultNetworkTable();
        } else {
            //the "user" is called a private table.  If there are none, there is a bug in this code.
            CyTable tbl = net.getTable(obj.getClass(), CyNetwork.LOCAL_ATTRS);
            if (tbl == null) {
                MiscUtils.throwIllegalArgumentException("cyIdentifiable: " + obj.getClass().getName() + " has no table associated with it in net " + net.getSUID());
            }
            return tbl;
        }
    }
    // </editor-fold>
}
