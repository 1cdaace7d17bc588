/*
 * Builds one GO network for each bio-entity (pivot) node attached to a selected GO node, applies
 * them to the given view and highlights the GO node. It returns without building anything when no
 * table data exists for the GO node, when the GO node has no adjacent pivot edges (after an error
 * dialog) or when the GO term source reports done. If the copy is halted, the networks built so
 * far are destroyed.
 */
package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.EnrichmentData;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.NetworkData;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.StatusReporter;
import com.telvizo.labs.enviz.visualization.FitOption;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;

import java.util.ArrayList;
import java.util.List;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

public class GoNetworkBuildTask extends AbstractDataCopyTask {
    private final CyNode goNode;
    private final CyNetworkView view;

    public GoNetworkBuildTask(CyNetworkView view, CyNode goNode) {
        super("Build GO Networks Based on Selected GO Node");
        this.goNode = goNode;
        this.view = view;
    }

    @Override
    public final void run(TaskMonitor taskMonitor) {
        taskMonitor.setTitle(getTaskName());
        CyNetwork goNets = view.getModel();
        // A null result ends the task silently, with no dialog.
        NetworkData networkData = ViewManagerApi.defaultInstance.createTableData(goNets, this.goNode);
        if (networkData == null) {
            return;
        }

        // Only edges to bio-entity nodes are returned, so their count is the number of pivots and
        // of networks to build.
        List edges = EdgeNeighbors.getAdjacentEdgesLimited(goNets, goNode, EnrichmentFilter.BIO_ENTITY);
        int numPivots = edges.size();

        if (edges.isEmpty()) {
            MessageDialogs.showError("The GO node '" + AttributeAccess.getLabel(goNets, goNode) + "' has no pivot nodes attached to it.");
            return;
        }

        // GO terms are loaded only after the pivot check, so a GO node with no pivots gets its
        // error without loading them.
        final ProgressListener listener = new ProgressListener(this, taskMonitor);
        final StatusReporter statusReporter = GoTermSource.INSTANCE.load(listener);
        statusReporter.setListener(listener);
        if (statusReporter.isDone()) {
            return;
        }
        List newNetworks = new ArrayList(numPivots);
        String goName = AttributeAccess.getLabel(goNets, goNode);
        EnrichmentData data = networkData.getData();

        try {
            for (int j = 0; j < numPivots; ++j) {
                CyNode pivotNode = EdgeNeighbors.getBioEntityNode(goNets, (CyEdge) edges.get(j));
                // The title is the pivot name, a colon and the GO label; pivot "P1" and GO label
                // "G1" give "P1:G1".
                String networkTitle = AttributeAccess.getName(goNets, pivotNode) + ':' + goName;
                taskMonitor.setStatusMessage("Creating GO Network for pivot " + AttributeAccess.getName(goNets, pivotNode));
                System.err.println("Creating GO Network for pivot " + AttributeAccess.getName(goNets, pivotNode));
                System.err.println("vaName = " + networkData.getSource().getSourceName());
                newNetworks.add(GoNetworkBuilder.buildNetwork(networkTitle, goNets, pivotNode, data, this, networkData.getSource().getSourceName()));
                // The progress fraction grows by one pivot at a time; with 3 pivots it reports
                // 1/3, 2/3 and then 1.0.
                taskMonitor.setProgress(((double) (j + 1)) / ((double) numPivots));
            }
            ViewManagerApi.defaultInstance.applyToView(newNetworks, this.view, FitOption.ON, taskMonitor);
            ViewManagerApi.defaultInstance.highlightNode(this.view, this.goNode, EnrichmentFilter.GO);
        } catch (CopyHaltedException halt) {
            taskMonitor.setStatusMessage("cleaning up partially loaded networks...");
            // Only the networks in newNetworks are destroyed, so a network still under
            // construction when the halt came is not in the list.
            GoNetworkBuilder.destroyNetworks(newNetworks, null);
        }

    }

}
