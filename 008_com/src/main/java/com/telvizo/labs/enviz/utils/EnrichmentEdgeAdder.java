/*
 * A visitor that turns each (compound id, GO term id, value) triple into an edge in the given
 * network. The edge joins a compound node to a GO term node, and the value is stored under
 * edgeAttribute. A triple is skipped when its value is null or when GoTermSource does not know its
 * GO term id.
 */
package com.telvizo.labs.enviz.utils;

import com.telvizo.labs.enviz.data.AttributeWriter;
import com.telvizo.labs.enviz.visualization.go.GoTerm;
import com.telvizo.labs.enviz.visualization.go.GoTermSource;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

class EnrichmentEdgeAdder implements AttributeWriter
{

	public EnrichmentEdgeAdder(
			final String edgeAttribute, final CyNetwork network)
	{

		this.edgeAttribute = edgeAttribute;
		this.network = network;
	}

	public final void addEnrichmentEdge( final String compoundId, final String goTermId,
			final Double value)
	{
		final boolean invalidData = (value == null); 
		if (invalidData)
			return;

		final GoTerm curTerm = GoTermSource.INSTANCE.getTerm( goTermId);
		if (curTerm == null)
			return;

		final CyNode goNode = NetworkBuilder.getOrCreateGoNode( network, curTerm);
		final CyNode compNode = NetworkBuilder.getGenericEnrichmentNode( network, compoundId);
		NetworkBuilder.createSetEdge( network, compNode, goNode, edgeAttribute, value);
	}

	@Override
	public final void visit( final Object compoundId, final Object goTermId, final Object value)
	{
		// The casts require String ids and a Double value; any other types throw
		// ClassCastException.
		addEnrichmentEdge( (String)compoundId, (String)goTermId, (Double)value);
	}
	private final String edgeAttribute;

	private final CyNetwork network;
}
