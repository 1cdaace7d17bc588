package com.telvizo.labs.enviz.utils;

import com.telvizo.labs.enviz.data.EnrichmentEdgeInfo;


import com.telvizo.labs.enviz.data.EnrichmentData;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.EnrichmentStatistics;
import com.telvizo.labs.enviz.data.GoEnrichmentData;
import com.telvizo.labs.enviz.data.NetworkType;
import com.telvizo.labs.enviz.data.AttributeWriter;
import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.visualization.go.GoTerm;
import com.telvizo.labs.enviz.visualization.pathway.PathwayLabels;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

/**
 * A utility class with which to build network and node objects from a data set that is being
 * loaded.
 */
public class NetworkBuilder
{
	/**
	 * Scientific notation with at most two decimals in the mantissa, for example 0.000123 prints
	 * as 1.23E-4.
	 */
	private static final DecimalFormat FDR_FORMAT = new DecimalFormat("0.##E0");
	
    /** Builds and returns a bio entity node based on <b>term</b>. */
    private static CyNode getOrCreateGenericNode(CyNetwork network, String term)
    {
        return getOrCreateBioEntityNode(network, term);
    }

	/** 
	 * Cumulative network factory method. Builds and returns an empty cumulative GO network with a
	 * unique name.
	 */
	public static final CyNetwork createCumulativeGoNetwork(String networkName)
	{
		final String goodName = uniqueNetworkName(networkName);
		// Creates the network under a name no current network uses, so repeated builds with the
		// same name never collide.
		final CyNetwork result = org.cytoscape.utils.CyUtils.createNetwork(goodName);
		AttributeAccess.setNetworkType(result, NetworkType.CUMULATIVE_GO);
       	return result;
	}
	
	/** 
	 * Factory method that builds and returns an empty pivot GO network with a unique name.
	 */
	public static final CyNetwork createPivotGoNetwork(
			CyNetwork sourceNetwork, 
			CyNode pivotGoNode,
			String networkName)
	{
		final String goodName = uniqueNetworkName(networkName);
		final CyNetwork result = org.cytoscape.utils.CyUtils.createNetwork(goodName);
		AttributeAccess.setNetworkType(result, NetworkType.PIVOT_GO);
		return result;
	}
	
	/** 
	 * Builds the GO enrichment network for the pivot term and all target terms sent in.
	 */
    public static final CyNetwork createGoEnrichmentNetwork(
            GoEnrichmentData goEnrichments, 
            String pivotTermGoId)
    {
    final String goodName = uniqueNetworkName(pivotTermGoId);
    final CyNetwork result = org.cytoscape.utils.CyUtils.createNetwork(goodName);
    AttributeAccess.setNetworkType(result, NetworkType.ENRICHMENT_GO);

    final AttributeWriter positiveValueWriter = 
        new EnrichmentEdgeAdder("enrichments.positive", result);
    final AttributeWriter negativeValueWriter = 
        new EnrichmentEdgeAdder("enrichments.negative", result);

    // Negative enrichments are written before positive ones; both writers share a network, so
    // nodes created by the first pass are reused by the second.
    goEnrichments.visitNegative(negativeValueWriter);
    goEnrichments.visitPositive(positiveValueWriter);

    // Adds the parent edges of the GO terms.
    NetworkBuilder.addParentEdges(goEnrichments.getKeys(), result);
       	
    return result;
    }
    
    /** 
     * Builds the pathway enrichment network for the pivot term and all target terms sent in.
     */
    public static final CyNetwork createPathwayEnrichmentNetwork(
            EnrichmentData pathwayEnrichments,
            String pivotTermId)
    {
        final String goodName = uniqueNetworkName(pivotTermId);
        final CyNetwork result = org.cytoscape.utils.CyUtils.createNetwork(goodName);
        AttributeAccess.setNetworkType(result, NetworkType.ENRICHMENT_PATHWAY);
        
        final AttributeWriter positiveValueWriter = 
            new GoEnrichmentEdgeWriter("enrichments.positive", result);
        final AttributeWriter negativeValueWriter = 
            new GoEnrichmentEdgeWriter("enrichments.negative", result);
        
        pathwayEnrichments.visitNegative(negativeValueWriter);
        pathwayEnrichments.visitPositive(positiveValueWriter);
            
        return result;
    }
    
    /** 
     * Builds generic annotation enrichment network for the pivot term and all target terms sent into
     * the <b>enrichments</b> field.
     */
    public static final CyNetwork createGenericEnrichmentNetwork(
            EnrichmentData enrichments,
            String pivotTermId)
    {
        final String goodName = uniqueNetworkName(pivotTermId);
        final CyNetwork result = org.cytoscape.utils.CyUtils.createNetwork(goodName);
        AttributeAccess.setNetworkType(result, NetworkType.ENRICHMENT_GENERIC);
        
        final AttributeWriter positiveValueWriter = 
            new AnnotationEdgeWriter("enrichments.positive", result);
        final AttributeWriter negativeValueWriter = 
            new AnnotationEdgeWriter("enrichments.negative", result);

        enrichments.visitNegative(negativeValueWriter);
        enrichments.visitPositive(positiveValueWriter);
        
        return result;
    }

    /** 
     * Builds and returns a GO network node based on the GO term value passed in. Any existing
     * network node with the ID that's being requested will be returned instead.
     */
    public static final CyNode getOrCreateGoNode(CyNetwork network, GoTerm goTerm)
    {
        final String nodeID = goTerm.getGoId();
        // Node IDs are unique per network: an existing node is returned unchanged and its
        // attributes are not overwritten.
        CyNode existingNode = org.cytoscape.utils.CyUtils.getNodeByName(network, nodeID);
        if (existingNode != null)
            return existingNode;
        else
        {
            CyNode result = org.cytoscape.utils.CyUtils.addNamedNode(network, nodeID);
            addNodeAttributes(network, result, nodeID, goTerm.getName(), EnrichmentFilter.GO);
            AttributeAccess.setGoCategory(network, result, goTerm.getCategory());
            return result;
        }
    }
    
    /** Builds and returns a pathway node based on <b>pathwayTerm</b>. */
    private static CyNode getOrCreatePathwayNode(CyNetwork network, String pathwayTerm)
    {
        CyNode existingNode = org.cytoscape.utils.CyUtils.getNodeByName(network, pathwayTerm);
        if (existingNode != null)
            return existingNode;
        else
        {
            CyNode result = org.cytoscape.utils.CyUtils.addNamedNode(network, pathwayTerm);
            // The label comes from PathwayLabels rather than the raw term, so pathway nodes
            // display a readable name.
            addNodeAttributes(network, result, pathwayTerm, PathwayLabels.toDisplayName(pathwayTerm), EnrichmentFilter.PATHWAY);
            return result;
        }
    }
    
    /** Builds and returns a bio entity node based on <b>term</b>. */
    private static CyNode getOrCreatePivotNode(CyNetwork network, String term)
    {
        return getOrCreateBioEntityNode(network, term);
    }
    
    /** Builds and returns a generic annotation node based on <b>term</b>. */
    private static CyNode getOrCreateAnnotationNode(CyNetwork network, String term)
    {
        CyNode existingNode = org.cytoscape.utils.CyUtils.getNodeByName(network, term);
        if (existingNode != null)
            return existingNode;
        else
        {
            CyNode result = org.cytoscape.utils.CyUtils.addNamedNode(network, term);
            addNodeAttributes(network, result, term, term, EnrichmentFilter.GENERIC_ANNOTATION);
            return result;
        }
    }
    
    /** Builds and returns a BIO_ENTITY node based on <b>term</b>. */
    private static CyNode getOrCreateBioEntityNode(CyNetwork network, String term)
    {
        // Generic, pivot and bio entity lookups all end here, so a term used in more than one role
        // maps to a single node.
        CyNode existingNode = org.cytoscape.utils.CyUtils.getNodeByName(network, term);
        if (existingNode != null)
            return existingNode;
        else
        {
            CyNode result = org.cytoscape.utils.CyUtils.addNamedNode(network, term);
            addNodeAttributes(network, result, term, term, EnrichmentFilter.BIO_ENTITY);
            return result;
        }
    }
    
    /**
     * A simple method used to ensure that a network can always be built with a unique name. If
     * a network of name <i>networkName</i> already exists within the current network set, this
     * method will continue to append a counter (starting at 2) to the initial name until one is
     * found that doesn't already exist.
     */
    public static final String uniqueNetworkName(String networkName)
    {
        // Counting starts at 2: for "net", if "net" and "net-2" both exist, the result is "net-3".
        // An untaken name is returned unchanged.
        boolean differentNames = true;     
        String result = networkName;
        int suffix = 1;
        while(differentNames)
        {
            if(isNetworkNameTaken(result))
                result = networkName + "-" + ++suffix;
            else
                differentNames = false;
        }
        return result;
    } 
    
    private static boolean isNetworkNameTaken(String result)
    {
        // Scans every network the manager knows, so each call costs time linear in the network
        // count.
        Set<CyNetwork> allNetworks = 
            org.cytoscape.utils.CyUtils.getAppAdapter().getCyNetworkManager().getNetworkSet();
        for (CyNetwork next : allNetworks)
        {
            if (result.equals(org.cytoscape.utils.CyUtils.getNetworkName(next)))
                return true;
        }
        return false;
    }

    /** Convenience method that builds edges from the <b>childGoNode</b> to the <b>parentGoNode</b>. */
	public static final CyEdge addParentEdge(
			CyNetwork network,
			CyNode childGoNode,
			CyNode parentGoNode)
	{
		// Edge goes from child to parent with interaction type "parent-of".
		final CyEdge result = org.cytoscape.utils.CyUtils.getOrCreateEdge(network, childGoNode, parentGoNode, "interaction", "parent-of", true, true);
		
		// Set custom, special purpose attributes
		String childNodeName = AttributeAccess.getName(network, childGoNode);
		String parentNodeName = AttributeAccess.getName(network, parentGoNode);
		
		AttributeAccess.setName(network, result, buildSourceLabel(childNodeName, parentNodeName));
		AttributeAccess.setLabel(network, result, buildTargetLabel(network, childGoNode, parentGoNode, "parent-of"));

		// Child and parent IDs are stored separately, while the edge name combines them as "child
		// (parent-of) parent".
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "ChildGOLabel", childNodeName);
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "ParentGOLabel", parentNodeName);
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "interaction", "parent-of");
		
		return result;
	}
	
	/**
	 * Adds parent relationships to every <code>CyNode</code> in the child terms passed in.
	 */
	public static final void addParentEdges(Set childTerms, CyNetwork accumulatingNetwork)
	{
		addParentEdgesRecursive(childTerms, accumulatingNetwork, 0);
	}
	
	/**
	 * Adds parent edges for every node in the child terms collection while adding the parent
	 * terms recursively to every node in <b>parentTerms</b>. Note: this method modifies the 
	 * cumulative network passed into it by reference.
	 */
	private static final void addParentEdgesRecursive(Set childTerms, CyNetwork accumulatingNetwork, int depth)
	{
		// No visited set is kept: a term reachable through several paths is processed once per
		// path, adding a duplicate parent edge each time. Recursion stops only at terms with no
		// parents, and depth is carried but never read.
		for (Iterator iter = childTerms.iterator(); iter.hasNext(); )
		{
			GoTerm currentGoTerm = (GoTerm)iter.next();
			if (currentGoTerm == null)
			{
				System.err.println("GO TERM WAS NULL!");
				continue;
			}
			
			// Expects the child node to exist already, for example one built by getOrCreateGoNode
			// for a parent on the previous level; if it is missing, the lookup yields whatever B.I
			// returns for an absent ID.
			final CyNode currentChild = org.cytoscape.utils.CyUtils.getNodeByName(accumulatingNetwork, currentGoTerm.getGoId());
			// getParents must not return null, because it is iterated both here and in the
			// recursive call.
			Set currentParents = currentGoTerm.getParents();
			for (Iterator parentsIter = currentParents.iterator(); parentsIter.hasNext(); )
			{
				GoTerm currentParentTerm = (GoTerm)parentsIter.next();
				if (currentParentTerm == null)
				{
					System.err.println("PARENT GO TERM WAS NULL!");
					continue;
				}
				
				// Parents are created on demand so the next recursion level finds them as
				// children.
				final CyNode parentNode = getOrCreateGoNode(accumulatingNetwork, currentParentTerm);
				addParentEdge(accumulatingNetwork, currentChild, parentNode);
			}
			
			// Recurse to add the parents' own parent edges...
			addParentEdgesRecursive(currentParents, accumulatingNetwork, depth + 1);
		}
	}
	
	/**
	 * A method to add default attributes to new network nodes attached to an existing graph.
	 */
	private static final void addNodeAttributes(
			CyNetwork network,
			CyNode newNode, 
			String nodeId, 
			String nodeLabel,
			EnrichmentFilter filter)
	{
		// Every new node gets an ID, a label and a type, so later ID and label lookups always find
		// values.
		AttributeAccess.setName(network, newNode, nodeId);
		AttributeAccess.setLabel(network, newNode, nodeLabel);
		AttributeAccess.setObjectType(network, newNode, filter);
	}
	
	static final CyNode getGenericEnrichmentNode(CyNetwork network, String term)
    {
        return getOrCreateGenericNode(network, term);
    }

    static final CyNode getPathwayEnrichmentNode(CyNetwork network, String term)
	{
		return getOrCreatePathwayNode(network, term);
	}
    
    static final CyNode getPivotEnrichmentNode(CyNetwork network, String term)
    {
        return getOrCreatePivotNode(network, term);
    }
    
	static final CyNode getAnnotationNode(CyNetwork network, String annotationTerm)
    {
        return getOrCreateAnnotationNode(network, annotationTerm);
    }

    static final CyNode getBioEntityNode(CyNetwork network, String term)
    {
        return getOrCreateBioEntityNode(network, term);
    }

	static final CyEdge createSetEdge(
			CyNetwork network,
			CyNode wikiNode,
			CyNode pivotNode,
			String edgeType,
			Double value)
	{
		return buildSetEdge(network, wikiNode, pivotNode, edgeType, value);
	}
		
	static final CyEdge createAnnotationEdge(
			CyNetwork network,
			CyNode annotationNode,
			CyNode pwNode,
			String edgeType, 
			Double value)
	{
		return buildAnnotationEdge(network, annotationNode, pwNode, edgeType, value);
	}
	
	static final CyEdge createPivotEdge(
			CyNetwork network,
			CyNode pivotTermNode,
			CyNode wikiPathwayNode,
			String edgeType, 
			Double value)
	{
		return buildPivotEdge(network, pivotTermNode, wikiPathwayNode, edgeType, value);
	}	
	
    /**
     * A method to build the mHG and enrichment information into the network being built, as
     * network and edge attributes.
     */
    public static final void annotateNetwork(
            CyNetwork accumulatingNetwork, 
            EnrichmentStatistics enrichmentStatistics,
            EnrichmentData pathwayEnrichments)
    {
        setFdrAttribute(accumulatingNetwork, enrichmentStatistics, pathwayEnrichments);
        setEdgeMhgAttributes(accumulatingNetwork);      
    }

    private static void setFdrAttribute(CyNetwork accumulatingNetwork, EnrichmentStatistics enrichmentStatistics, EnrichmentData pathwayEnrichments)
    {
        // The expected positive count is the number of pivot-annotation tests, for example 10 ×
        // 5 = 50.
        double pPositive = enrichmentStatistics.getAnnotationCount() * 
            enrichmentStatistics.getPivotCount();
        double pValueMhg = pathwayEnrichments.getThreshold();
        // The mHG score is treated as -log10 of a p-value: a score of 4 gives 50 × 1e-4 = 0.005.
        double fdrValue = pPositive * Math.pow(10.,-pValueMhg);
        double num_tests = accumulatingNetwork.getEdgeCount();
        // Divided by the edge count taken as the number of tests, so with 10 edges the result is
        // 0.0005. With no edges there are no tests, so no FDR is stored.
        if (num_tests == 0)
            return;
        fdrValue = fdrValue / num_tests;

        com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(accumulatingNetwork, accumulatingNetwork, "FDR", 
                FDR_FORMAT.format(fdrValue));
    }

    /**
     * Retrieves the current mHG object from each edge in the network and writes its values as
     * edge attributes.
     */
    private static void setEdgeMhgAttributes(CyNetwork accumulatingNetwork)
    {
        List allEdges = accumulatingNetwork.getEdgeList();
        for (Iterator iter = allEdges.iterator(); iter.hasNext(); )
        {
            CyEdge currentEdge = (CyEdge)iter.next();
            // Edges without an mHG result are skipped by the null check in setMhgEdgeAttributes.
            EnrichmentEdgeInfo mhg = EnrichmentEdgeInfo.create(accumulatingNetwork, currentEdge);
            setMhgEdgeAttributes(accumulatingNetwork, mhg);
        }
    }
    
    private static void setMhgEdgeAttributes(CyNetwork accumulatingNetwork, EnrichmentEdgeInfo mhg)
    {
        if (mhg == null)
            return;
        
        CyEdge cyEdge = mhg.getEdge();
        
        com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(accumulatingNetwork, cyEdge, "mHG capN", mhg.getTotalCount()); 
        com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(accumulatingNetwork, cyEdge, "mHG n", mhg.getSourceCount());
        com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(accumulatingNetwork, cyEdge, "mHG capB", mhg.getIndex()); 
        com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(accumulatingNetwork, cyEdge, "mHG b", mhg.getTargetCount());
    }
	
	private static CyEdge buildAnnotationEdge(CyNetwork network, 
			CyNode source, 
			CyNode target, 
			String edgeType,
			Double enrichment)
	{
		final CyEdge result = org.cytoscape.utils.CyUtils.getOrCreateEdge(network, source, target, "interaction", edgeType, true, true);
		
		AttributeAccess.setLabel(network, result, buildTargetLabel(network, source, target, edgeType));
		AttributeAccess.setName(network, result, buildPairLabel(network, source, target, edgeType));

		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "interaction", edgeType);
		// The target ID is recorded as PivotTerm and the source ID as AnnotationTerm; the callers
		// rely on this source/target order.
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "PivotTerm", 
                AttributeAccess.getName(network, result.getTarget())); 
        com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "AnnotationTerm", 
                AttributeAccess.getName(network, result.getSource())); 
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "EnrichmentValue", enrichment);

		return result;
	}
	
	private static CyEdge buildPivotEdge(CyNetwork network, 
			CyNode source, 
			CyNode target, 
			String edgeType,
			Double enrichment)
	{
		// Edges are directed; the source ID is recorded as WikiPathway and the target ID as
		// PivotTerm.
		final CyEdge result = org.cytoscape.utils.CyUtils.getOrCreateEdge(network, source, target, "interaction", edgeType, true, true);
		
		AttributeAccess.setLabel(network, result, buildTargetLabel(network, source, target, edgeType));
		AttributeAccess.setName(network, result, buildPairLabel(network, source, target, edgeType));

		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "interaction", edgeType);
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "PivotTerm", 
				AttributeAccess.getName(network, result.getTarget())); 
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "WikiPathway", 
				AttributeAccess.getName(network, result.getSource())); 
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "EnrichmentValue", enrichment);

		return result;
	}
	
	private static CyEdge buildSetEdge(CyNetwork network, 
			CyNode source, 
			CyNode target, 
			String edgeType,
			Double enrichment)
	{
		// Set edges store the target ID under ParentGOLabel, and their name is built as "sourceId
		// (type) targetId".
		final CyEdge result = org.cytoscape.utils.CyUtils.getOrCreateEdge(network, source, target, "interaction", edgeType, true, true);
		
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "ParentGOLabel", 
				AttributeAccess.getName(network, target)); 
		AttributeAccess.setLabel(network, result, buildTargetLabel(network, source, target, edgeType));
		
		String setOfNetworks = buildNetworkSet(network, source, target, edgeType); 
		AttributeAccess.setName(network, result, setOfNetworks);
		
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "interaction", edgeType);
		com.telvizo.labs.enviz.attributes.AttributeWriter.setValue(network, result, "EnrichmentValue", enrichment);
		
		return result;
	}
	
	private static String buildNetworkSet(CyNetwork network, 
		CyNode source, 
		CyNode target, 
		String edgeType)
	{
		final StringBuilder builder = new StringBuilder();
		
		builder
			.append(AttributeAccess.getName(network, source))
			.append(" (")
			.append(edgeType)
			.append(") ")
			.append(AttributeAccess.getName(network, target));
		
		return builder.toString();
	}
	
	private static String buildSourceLabel(String source, String target)
	{
		final StringBuilder builder = new StringBuilder();
		
		builder
			.append(source)
			.append(" (")
			.append("parent-of")
			.append(") ")
			.append(target);
		
		return builder.toString();
	}
	
	/**
	 * Built from display labels, while buildPairLabel and buildNetworkSet use IDs, so an edge
	 * label and its name can differ.
	 */
	private static String buildTargetLabel(CyNetwork network, 
		CyNode source, 
		CyNode target, 
		String edgeType)
	{
		final StringBuilder builder = new StringBuilder();
		
		builder
			.append(AttributeAccess.getLabel(network, source))
			.append(" (")
			.append(edgeType)
			.append(") ")
			.append(AttributeAccess.getLabel(network, target));

		return builder.toString();
	}
	
	private static String buildPairLabel(CyNetwork network, 
			CyNode source, 
			CyNode target, 
			String edgeType)
	{
		final StringBuilder builder = new StringBuilder();
		
		builder
			.append(AttributeAccess.getName(network, source))
			.append(" (")
			.append(edgeType)
			.append(") ")
			.append(AttributeAccess.getName(network, target));

	return builder.toString();
	}	
}
