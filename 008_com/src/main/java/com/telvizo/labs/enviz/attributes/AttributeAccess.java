package com.telvizo.labs.enviz.attributes;

import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.EnrichmentType;
import com.telvizo.labs.enviz.data.ErrorMode;
import com.telvizo.labs.enviz.data.NetworkType;
import com.telvizo.labs.enviz.visualization.go.GoTermCategory;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;

/**
 * General purpose static methods used throughout the ENVIZ codebase. These
 * methods allow for the consistent access of attributes on networks and we
 * should try to put all references to cytoscape attributes inside of these or
 * AttributeWriter methods.
 */
public class AttributeAccess {

    /**
     * Forces this cyIdentifier to be a Go category of the given type (optional
     * method)
     *
     * @param cyNetwork
     * @param cyIdentifiable
     * @param category
     */
    public static final void setGoCategory(CyNetwork cyNetwork, CyIdentifiable cyIdentifiable, GoTermCategory category) {
        // The enum's toString form is stored. If the column is missing, setValue creates it as a
        // String column on this first write.
        AttributeWriter.setValue(cyNetwork, cyIdentifiable, GoTermCategory.namespaceAttributeName(), category.toString());
    }

    /**
     * Getting type of the enrichment CyIdentifiable, can be one GO category,
     * SITES, or SOURCE.
     *
     * @param cyNetwork the cyNetwork containing information on all attributes.
     * @param cyIdentifiable the CyIdentifiable whose attribute is used to tell
     * the type of the enrichment CyIdentifiable.
     * @return returns the EnrichmentFilter name (GO category, SITES or SOURCE).
     */
    public static final EnrichmentFilter getObjectType(CyNetwork cyNetwork, CyIdentifiable cyIdentifiable) {
        // A null value means no type was ever written for this object.
        String typeName = AttributeWriter.getValue(cyNetwork, cyIdentifiable, EnrichmentFilter.getTypeKey(), String.class);
        if (typeName == null) {
            return null;
        }
        // fromLabel must accept the toString form that setObjectType writes, or values will not
        // survive the round trip.
        return EnrichmentFilter.fromLabel(typeName);
    }

    /**
     * Forces this cyIdentifier to be an object of the given type (optional
     * method)
     *
     * @param cyNetwork the network in question, for converting to CyRow
     * @param cyIdentifiable the Cyidentifiable to assign a type to.
     * @param enrichmentType the type to assign to the Cyidentifiable
     */
    public static final void setObjectType(CyNetwork cyNetwork, CyIdentifiable cyIdentifiable, EnrichmentFilter enrichmentType) {
        // getObjectType reads this back through EnrichmentFilter.fromLabel, so the two forms must
        // stay in step.
        AttributeWriter.setValue(cyNetwork, cyIdentifiable, EnrichmentFilter.getTypeKey(), enrichmentType.toString());
    }

    /**
     * Getting label COLUMN data.
     *
     * @param cyNetwork the network storing the attributes
     * @param cyIdentifiable the CyIdentifiable containing the Label information
     * @return the Label
     */
    public static final String getLabel(CyNetwork cyNetwork, CyIdentifiable cyIdentifiable) {
        // "Label" is a separate column from CyNetwork.NAME; setName and setLabel do not affect
        // each other.
        return AttributeWriter.getValue(cyNetwork, cyIdentifiable, "Label", String.class);
    }

    /**
     * Setting Label COLUMN data.
     *
     * @param cyNetwork the network storing the attributes
     * @param cyIdentifiable the CyIdentifiable containing the LABEL information
     * @param newLabel the new LABEL name to be changed to.
     */
    public static final void setLabel(CyNetwork cyNetwork, CyIdentifiable cyIdentifiable, String newLabel) {
        AttributeWriter.setValue(cyNetwork, cyIdentifiable, "Label", newLabel);
    }

    /**
     * For getting the network type, GO/ SOURCE/ ENRICHMENT/ etc. This method
     * involves the usage of the tag NetworkType's static fields.
     *
     * @param cyNetwork the network storing the attributes
     * @return the Network type of the cyNetwork given.
     */
    public static final NetworkType getNetworkType(CyNetwork cyNetwork) {
        // The type is stored on the network's own row, so the network is passed both as the owner
        // and as the identifiable.
        String typeName = AttributeWriter.getValue(cyNetwork, cyNetwork, NetworkType.asAttribute(), String.class);
        if (typeName == null) {
            return null; //cyNetwork is not an enviz, it is other network types.
        }
        // getByValue must accept the toString form written by setNetworkType.
        return NetworkType.getByValue(typeName);
    }

    /**
     * Sets the network type of the cyNetwork i.e. GO/SOURCE/ENVIZ/etc.
     *
     * @param cyNetwork the network storing the attributes
     * @param netType a NetworkType value to assign the cyNetwork to.
     */
    public static final void setNetworkType(CyNetwork cyNetwork, NetworkType netType) {
        AttributeWriter.setValue(cyNetwork, cyNetwork, NetworkType.asAttribute(), netType.toString());
    }

    /**
     * sets the cyIdentifiable's name to the label.
     *
     * @param cyNetwork the network storing the attributes
     * @param cyIdentifiable
     * @param label the string name to be converted into the CyIdentifiable name
     */
    public static final void setName(CyNetwork cyNetwork, CyIdentifiable cyIdentifiable, String label) {
        // This writes the standard shared name column, not the "Label" column.
        AttributeWriter.setValue(cyNetwork, cyIdentifiable, CyNetwork.NAME, label);
    }

    /**
     * gets a given CyIdentifiable's name;
     *
     * @param cyNetwork the network storing the attributes
     * @param cyIdentifiable
     * @return the cyIdentifiable's name attribute
     */
    public static final String getName(CyNetwork cyNetwork, CyIdentifiable cyIdentifiable) {
        return AttributeWriter.getValue(cyNetwork, cyIdentifiable, CyNetwork.NAME, String.class);
    }

    /**
     * Pulls the enrichment type of a given cyEdge in the network
     *
     * @param network the cyNetwork containing the attribute
     * @param edge the cyEdge to access for the attribute
     * @param err the error mode used when parsing the value.
     * @return the enrichment attribute value written in the colname=
     * EnrichmentType.
     */
    public static final EnrichmentType getEdgeType(CyNetwork network, CyEdge edge, ErrorMode err) {
        // A missing value gives null. Otherwise err is passed to parse, where it governs values
        // that do not parse.
        String value = AttributeWriter.getValue(network, edge, EnrichmentType.getAttributeName(), String.class);
        // Handle missing data
        if (value == null) {
            return null;
        }
        return EnrichmentType.parse(value, err);
    }
}
