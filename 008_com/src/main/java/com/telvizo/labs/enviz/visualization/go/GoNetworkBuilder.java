/*
 * Builds a separate network of GO terms for one pivot node. The pivot's adjacent edges are
 * scanned, and each target node marked as GO gets a term node in the new network along with the
 * pivot's enrichment score for that term. Parent links among the collected terms are added
 * afterwards, and the source network's data is then attached to the result. Cancellation is
 * checked per edge and again before the data is attached. destroyNetworks removes a list of
 * networks except one.
 */
package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.HaltableTask;

import com.telvizo.labs.enviz.utils.TaskCancelledException;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.attributes.AttributeWriter;
import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.EnrichmentData;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.NetworkBuilder;
import com.telvizo.labs.enviz.visualization.VisualStyleProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.cytoscape.equations.Equation;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

public class GoNetworkBuilder {
    @SneakyThrows
    public static final CyNetwork buildNetwork(String goNetworkName, CyNetwork network, CyNode pivot, EnrichmentData ranking,
                                               HaltableTask task, String eq) {
        final Set<GoTerm> termList = new HashSet<GoTerm>();
        final List<CyEdge> edges = EdgeNeighbors.getAdjacentEdges(network, pivot);

        // Returns null only when the pivot has no edges; with edges but no GO targets, a network
        // without GO nodes is still returned.
        if (edges.isEmpty()) {
            return null;
        }

        final CyNetwork goNetwork = NetworkBuilder.createPivotGoNetwork(network, pivot, goNetworkName);
        final String pivotName = AttributeAccess.getName(network, pivot);

        // The same equation object goes to every GO node as its normalized value.
        final Equation equation = VisualStyleProvider.defaultProvider.getEquationByName(eq);
                
        for (CyEdge edge : edges) {
            if (task.isCancelled()) {
                throw new TaskCancelledException();
            }

            final CyNode gONode = edge.getTarget();

            // Targets of any other object type are skipped.
            if (AttributeAccess.getObjectType(network, gONode) != EnrichmentFilter.GO) {
                continue;
            }

            final String gOTermName = AttributeAccess.getName(network, gONode);
            // The term comes from GoTermSource by node name, so that source must be loaded before
            // this runs.
            final GoTerm gOTerm = GoTermSource.INSTANCE.getTerm(gOTermName);
            final CyNode newGoNode = NetworkBuilder.getOrCreateGoNode(goNetwork, gOTerm);
            setEnrichmentAttributes(goNetwork, ranking, pivotName, newGoNode, equation);
            // The set keeps one entry per term even when several edges lead to it.
            termList.add(gOTerm);
        }

        // Parent edges are added once, after all terms are known, so links between any two
        // collected terms can be made.
        NetworkBuilder.addParentEdges(termList, goNetwork);

        if (task.isCancelled()) {
            throw new TaskCancelledException();
        }

        // The GO network gets the same data as the source network.
        DataManager.INSTANCE.putData(goNetwork, DataManager.INSTANCE.getData(network));
        return goNetwork;
    }

    /**
     * Skips ignoreMe by identity, so the network passed there survives while every other one is
     * destroyed.
     */
    public static final void destroyNetworks(final List<CyNetwork> networks, final CyNetwork ignoreMe) {
        for (final CyNetwork network : networks) {
            if (ignoreMe != null && network == ignoreMe) {
                continue;
            }

            org.cytoscape.utils.CyUtils.getAppAdapter().getCyNetworkManager().destroyNetwork(network);
        }
    }

    private static void setEnrichmentAttributes(final CyNetwork network, final EnrichmentData data, 
                                                final String pivotName, final CyNode node, 
                                                final Equation equation) {
        // Attributes are set only when at least one score exists, so nodes with no scores keep no
        // enrichment values.
        final Double value = pickEnrichmentValue(network, data, pivotName, node);

        if (value != null) {
            AttributeWriter.setValue(network, node, "EnrichmentValue", value);
            AttributeWriter.setEquation(network, node, "NormalizedEnrichmentValue", equation);
        }
    }

    /**
     * Prefers the negative score when it is at least the positive one; otherwise uses the positive
     * one. For example, positive 2.0 and negative 3.5 gives 3.5, while positive 2.0 and negative
     * 1.0 gives 2.0. Returns null only if both are missing.
     */
    private static Double pickEnrichmentValue(final CyNetwork network, final EnrichmentData data, 
                                              final String pivotName, final CyNode node) {
        final String name = AttributeAccess.getName(network, node);
        final Double positive = data.getPositiveScore(pivotName, name);
        final Double negative = data.getNegativeScore(pivotName, name);

        if (positive != null) {
            if (negative != null && negative >= positive) {
                return negative;
            } else {
                return positive;
            }
        }

        return negative;
    }
}
