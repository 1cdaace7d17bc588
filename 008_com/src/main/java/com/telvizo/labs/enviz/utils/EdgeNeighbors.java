package com.telvizo.labs.enviz.utils;

import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.ErrorMode;
import com.telvizo.labs.enviz.data.NetworkData;
import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNetworkManager;
import org.cytoscape.model.CyNode;

/**
 * 
 * Edge utility functions that are specific to Cytoscape networks, or
 * which have to do with GO or Kegg data.
 * <p>
 * Basic functions for working with edges of enrichment networks 
 * 
 *
 */
public class EdgeNeighbors {

	/**
	 * Return the neighbor of the given edge that is pathway node, or <code>null</code> there is none
	 * @param net a network (presumably an enrichment network)
	 * @param e an edge
	 * @return the neighbor of the given edge that is a pathway node, or <code>null</code> if none
	 */
	public static final CyNode getPathwayNode(final CyNetwork net, final CyEdge e) {
		// The source is checked before the target, so if both ends are pathways the source is
		// returned.
		final CyNode src = e.getSource();
		if (AttributeAccess.getObjectType(net, src) == EnrichmentFilter.PATHWAY) {
			return src;
		}
		
		final CyNode tgt = e.getTarget();
		if (AttributeAccess.getObjectType(net, tgt) == EnrichmentFilter.PATHWAY) {
			return tgt;
		}
		
		return null;
	}
	
	/**
	 * Return the neighbor of the given edge that is a bio entity node
	 * @param net a network 
	 * @param e an edge
	 * @return the neighbor of the given edge that is a bio entity node, or <code>null</code> if none
	 */
	public static final CyNode getBioEntityNode(final CyNetwork net, final CyEdge e) {
		// The source is checked before the target, so if both ends are bio entities the source is
		// returned.
		final CyNode src = e.getSource();
		if (AttributeAccess.getObjectType(net, src) == EnrichmentFilter.BIO_ENTITY) {
			return src;
		}
		
		final CyNode tgt = e.getTarget();
		if (AttributeAccess.getObjectType(net, tgt) == EnrichmentFilter.BIO_ENTITY) {
			return tgt;
		}
		
		return null;
	}

	/**
	 * Return the neighbor of the given edge that is a GO node
	 * @param net the enrichment network to which the edge belongs.
	 * @param e an edge
	 * @return the neighbor of the given edge that is a GO node, or <code>null</code> there is none
	 */
	public static final CyNode getGoNode(final CyNetwork net, final CyEdge e) {
		// Unlike the other lookups, this checks the target first, so if both ends are GO nodes the
		// target is returned.
		final CyNode tgt = e.getTarget();
		if (AttributeAccess.getObjectType(net, tgt) == EnrichmentFilter.GO) {
			return tgt;
		}

		final CyNode src = e.getSource();
		if (AttributeAccess.getObjectType(net, src) == EnrichmentFilter.GO) {
			return src;
		}
		
		return null;
	}
	
	/**
	 * Return the neighbor of the given edge that is generic annotation node
	 * @param net the enrichment network to which the edge belongs.
	 * @param e an edge
	 * @return the neighbor of the given edge that is generic annotation node, or <code>null</code>
	 */
	public static final CyNode getGenericAnnotationNode(final CyNetwork net, final CyEdge e) {
		// The source is checked before the target, so if both ends are generic annotations the
		// source is returned.
		final CyNode src = e.getSource();
		if (AttributeAccess.getObjectType(net, src) == EnrichmentFilter.GENERIC_ANNOTATION) {
			return src;
		}
		
		final CyNode tgt = e.getTarget();
		if (AttributeAccess.getObjectType(net, tgt) == EnrichmentFilter.GENERIC_ANNOTATION) {
			return tgt;
		}
		
		return null;
	}
	
	public static final CyNode getOppositeNode(final CyNetwork net, final CyEdge edge, final CyNode node) 
	{
		final CyNode src = edge.getSource();
		final CyNode tgt = edge.getTarget();
		// Nodes are compared by identity. For a self-loop the node itself is returned; a node on
		// neither end throws.
		if (node == src) {
			return tgt;
		} else if (node == tgt) {
			return src;
		} else {
			MiscUtils.throwIllegalArgumentException("The given node '" + AttributeAccess.getName(net, node) + 
					"' is not associated with the given edge!");
		}
		return null; // unreachable statement
	}
	
	/**
	 * Returns a list of the edges associated with <code>node</code> whose opposite 
	 * node has the specified type, or all adjacent edges if <code>ei</code> is <code>null</code>.
	 */
	public static final List getAdjacentEdgesOfType(final CyNetwork net, final CyNode node, final EnrichmentFilter ei) 
	{
		@SuppressWarnings("unchecked")
		final List<CyEdge> edges = net.getAdjacentEdgeList(node, CyEdge.Type.ANY);
		final List ret = new ArrayList(edges.size());

		for (final CyEdge e : edges) {
			final CyNode opposite = getOppositeNode(net, e, node);
			if (ei == null || ei == AttributeAccess.getObjectType(net, opposite)) {
				ret.add(e);
			}
		}
		return ret;
	}
	
	public static final List getAdjacentEdges(final CyNetwork net, final CyNode node) 
	{
		@SuppressWarnings({"unchecked"})
		final List<CyEdge> edges = net.getAdjacentEdgeList(node, CyEdge.Type.ANY);
		return edges;
	}

	/**
	 * returns a Set of node names for all nodes in the specified network.
	 * @param net A network
	 * @return A Set of node names for all nodes in the specified network.
	 */
	public static final Set getNodeIds(final CyNetwork net) {
		// Nodes that share a name become one entry, so the set can be smaller than the node count.
		final Set ret = new HashSet<>();
		for (final CyNode node : net.getNodeList()) {
			ret.add(AttributeAccess.getName(net, node));
		}
		return ret;
	}
	
	public static final void destroyNetwork(final CyNetwork net) {
		// A null network, or one no longer registered, is ignored, so calling this twice is
		// harmless.
		if (net == null)
			return;
		final CyNetworkManager nm = org.cytoscape.utils.CyUtils.getAppAdapter().getCyNetworkManager();
		if (nm.networkExists(net.getSUID()))
			nm.destroyNetwork(net);
	}

	public static final List getAdjacentEdgesLimited(final CyNetwork g, final CyNode v, final EnrichmentFilter ei) {
		// Returns no more edges than the configured auto-load number. The list is sorted only when
		// it must be cut, so lists within the limit come back unsorted. For example, 12 edges with
		// a limit of 10 are sorted and the first 10 kept.
		List l = getAdjacentEdgesOfType(g, v, ei);
		final int autoLoadLimit = ENVizConfig.INSTANCE.getNumberOfEdgesToAutoLoad();
		if (l.isEmpty()) {
			return l;
		}
		
		if (l.size() > autoLoadLimit) {
			Collections.sort(l, new EdgeEnrichmentComparator(g));
		}
		
		int lim = Math.min(autoLoadLimit, l.size());
		if (l.size() == lim) {
			return l;
		}
		
		List ret = new ArrayList(lim); 
		for (int i=0; i<lim; i++) {
			ret.add(l.get(i));
		}
		return ret;
	}

	public static final boolean isEnrichmentNetwork(final CyNetwork net) {
		// Only the three enrichment network types count; every other type returns false.
		switch (AttributeAccess.getNetworkType(net)) {
		case ENRICHMENT_PATHWAY:
		case ENRICHMENT_GO:
		case ENRICHMENT_GENERIC:
			return true;
		default: return false;
		}
	}
	
	/**
	 * Returns a proxy instance that represents "no proxy".
	 * 
	 * @return a proxy instance that represents "no proxy".
	 */
	public static final Proxy getNoProxy() {
		return Proxy.NO_PROXY;
	}
	
	public static final String getFocusedPropertiesKey(final CyNetwork net) {
		// Returns null for networks with no type or no loaded data. Otherwise the key is the
		// source file name, which must have registered settings.
		if (AttributeAccess.getNetworkType(net) == null) {
			return null;
		}
		NetworkData data = DataManager.INSTANCE.getData(net);
		if (data == null) {
			return null;
		}
		String supportingFileName = data.getSource().getSourceName();
		if (NetworkSettings.DEFAULT.getChild(supportingFileName) == null) {
			MiscUtils.throwIllegalStateException("Internal Error: We found the window '" + 
					org.cytoscape.utils.CyUtils.getNetworkName(net) + "' with focus that should have an associated properties, " +
					"but doesn't!");
		}
		return supportingFileName;
	}
	
	public static final boolean isBioToAnnotation(final CyNetwork net, final CyEdge e) {
		// True only when one end is a bio entity, the other a generic annotation, and the edge has
		// a type.
		final CyNode bioEntity = EdgeNeighbors.getBioEntityNode(net, e);
		final CyNode genericAnnotation = EdgeNeighbors.getGenericAnnotationNode(net, e);
		if (bioEntity == null || genericAnnotation == null) {
			return false;
		}
		return AttributeAccess.getEdgeType(net, e, ErrorMode.NOERROR) != null;
	}
	
	public static final boolean isBioToPathway(final CyNetwork net, final CyEdge e) {
		// True only when one end is a bio entity, the other a pathway, and the edge has a type.
		final CyNode bioEntity = EdgeNeighbors.getBioEntityNode(net, e);
		final CyNode pathway = EdgeNeighbors.getPathwayNode(net, e);
		if (bioEntity == null || pathway == null) {
			return false;
		}
		return AttributeAccess.getEdgeType(net, e, ErrorMode.NOERROR) != null;
	}
	
	public static final boolean isBioToGo(final CyNetwork net, final CyEdge e) {
		// True only when one end is a bio entity, the other a GO node, and the edge has a type.
		final CyNode bioEntity = EdgeNeighbors.getBioEntityNode(net, e);
		final CyNode go = EdgeNeighbors.getGoNode(net, e);
		if (bioEntity == null || go == null) {
			return false;
		}
		return AttributeAccess.getEdgeType(net, e, ErrorMode.NOERROR) != null;
	}

}
