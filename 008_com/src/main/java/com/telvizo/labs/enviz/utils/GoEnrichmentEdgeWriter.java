/*
 * Visitor that turns each enrichment entry into an edge in one network, skipping entries with no
 * value. The attribute name given at construction becomes the edge's interaction type.
 */
package com.telvizo.labs.enviz.utils;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

import com.telvizo.labs.enviz.data.AttributeWriter;

/** A utility class used by <code>NetworkBuilder</code>. */
class GoEnrichmentEdgeWriter implements AttributeWriter
{
    private final String attributeName;
    private final CyNetwork network;
    
    public GoEnrichmentEdgeWriter(String attributeName, CyNetwork network)
    {
        this.attributeName = attributeName;
        this.network = network;
    }
    
    public final void writeEdge(String wikiPathway, String pivotTerm, Double enrichment)
    {
        if (enrichment == null)
            return;

        // The second visited term becomes a pathway node, labelled by its display name, and is the
        // edge's source. The first term becomes a bio entity node and is the edge's target.
        final CyNode pivotTermNode = NetworkBuilder.getPathwayEnrichmentNode(
                network, pivotTerm);
        final CyNode wpNode = NetworkBuilder.getPivotEnrichmentNode(network, 
                wikiPathway);
        NetworkBuilder.createPivotEdge(network, pivotTermNode, wpNode, 
                attributeName, enrichment);
    }

    @Override
    public final void visit(Object term1, Object term2, Object value)
    {
        writeEdge((String)term1, (String)term2, (Double)value);
    }  
    
}
