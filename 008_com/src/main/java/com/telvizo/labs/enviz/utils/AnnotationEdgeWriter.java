/*
 * Visitor that turns each enrichment entry into an edge from an annotation node to a bio entity
 * node in one network, reusing any node already present under the same name. The attribute name
 * given at construction becomes the edge's interaction type.
 */
package com.telvizo.labs.enviz.utils;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

import com.telvizo.labs.enviz.data.AttributeWriter;

/** A utility class used by <code>NetworkBuilder</code>. */
class AnnotationEdgeWriter implements AttributeWriter
{
	private final String attributeName;
	private final CyNetwork network;
	
	public AnnotationEdgeWriter(String attributeName, CyNetwork network)
	{
		this.attributeName = attributeName;
		this.network = network;
	}
	
	public final void writeEdge(String bioEntity, String annotation, Double enrichment)
	{
	    // Entries without a value add neither nodes nor an edge.
	    if (enrichment == null)
	        return;
	        
        final CyNode annotationNode = NetworkBuilder.getAnnotationNode(network, annotation);
        final CyNode bioEntityNode = NetworkBuilder.getBioEntityNode(network, bioEntity);
        NetworkBuilder.createAnnotationEdge(network, annotationNode, bioEntityNode, attributeName, enrichment);
	}
	
	@Override final
    public void visit(Object term1, Object term2, Object value)
    {
        // The first term must be a String bio entity, the second a String annotation and the value
        // a Double, or the cast throws.
        writeEdge((String)term1, (String)term2, (Double)value);
    }       
}
