/*
 * Orders edges by their "EnrichmentValue" Double attribute, highest first. Null edges, and edges
 * without a value, sort after all the others. compare casts both arguments to CyEdge, so any other
 * type throws ClassCastException.
 */
package com.telvizo.labs.enviz.utils;

import com.telvizo.labs.enviz.attributes.AttributeWriter;


import java.util.Comparator;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;

public class EdgeEnrichmentComparator implements Comparator
{

	public EdgeEnrichmentComparator( final CyNetwork network)
	{
		this.network = network;
	}

	@SuppressWarnings("boxing")
	public final int compareEdges( final CyEdge e1, final CyEdge e2)
	{

		if ((e1 == null) && (e2 == null))
			return 0;
		else if (e1 == null)
			return 1;
		else if (e2 == null)
			return -1;

		final Double v1 = AttributeWriter.getValue( network, e1, "EnrichmentValue", Double.class);
		final Double v2 = AttributeWriter.getValue( network, e2, "EnrichmentValue", Double.class);

		if (v1 == null)
		{
			if (v2 == null)
				return 0;
			else
				return 1;
		}
		else if (v2 == null)
			return -1;

		// The order is descending: values 2.5 and 1.0 return -1, which puts the 2.5 edge first.
		if (v1 < v2)
			return 1;
		else if (v1 > v2)
			return -1;
		else
			return 0;
	}

	@Override
	public final int compare( final Object arg0, final Object arg1)
	{
		return compareEdges( (CyEdge)arg0, (CyEdge)arg1);
	}

	private final CyNetwork network;
}
