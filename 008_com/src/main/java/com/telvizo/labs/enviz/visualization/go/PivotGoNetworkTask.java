/*
 * Builds and shows a GO network for a selected pivot node. The task gets table data for the pivot,
 * makes sure GO terms are loaded, and has GoNetworkBuilder build the network. It then registers
 * and shows the network, and highlights either the pivot or its single target. Missing data, an
 * isDone load result or an edgeless pivot end the task early.
 */
package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.TaskCancelledException;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.EnrichmentData;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.NetworkData;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.StatusReporter;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;

import java.util.List;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

public class PivotGoNetworkTask extends AbstractDataCopyTask {
	private final CyNode pivotNode;
	private final CyNetworkView view;
	
	public PivotGoNetworkTask(CyNetworkView view, CyNode pivotNode) {
        super("Build GO Network Based on Selected Pivot Node");
		this.pivotNode = pivotNode;
		this.view = view;
	}
	
	@Override
	public final void run(TaskMonitor monitor) {
        monitor.setTitle(this.getTaskName());
        CyNetwork network = view.getModel();
        final NetworkData networkData = ViewManagerApi.defaultInstance.createTableData(network, pivotNode);

        // No table data for this pivot means nothing to build, so the task ends quietly.
        if (networkData == null) {
            return;
        }

        CyNetwork goNetwork = null;
		final ProgressListener progress = new ProgressListener(this, monitor);
        final StatusReporter goLevelsProgress = GoTermSource.INSTANCE.load(progress);
        goLevelsProgress.setListener(progress);

        // A true isDone from the GO term load ends the task before any network is built.
        if (goLevelsProgress.isDone()) {
            return;
        }

		try {
			final EnrichmentData data = networkData.getData();
			monitor.setStatusMessage("Building GO Network for pivot...");
			// The data source's name is passed as the equation name used for normalized enrichment
			// values.
			goNetwork = GoNetworkBuilder.buildNetwork(
			        "GO Network for " + AttributeAccess.getLabel(network, pivotNode), 
			        network, pivotNode, data, this, networkData.getSource().getSourceName());

			// Null means the pivot had no edges at all.
			if (goNetwork == null) {
                MessageDialogs.showInfo("The pivot " + AttributeAccess.getLabel(network, pivotNode) + " had no GO nodes attached to it.");
                return;
            }

            org.cytoscape.utils.CyUtils.ensureNetworkRegistered(goNetwork);

			ViewManagerApi.defaultInstance.showPivotNetwork(view, goNetwork, pivotNode, monitor);

    		selectGoTarget(view, pivotNode);
		} catch (TaskCancelledException taskCancelled) {
            // Destroys the GO network when cancellation arrives after goNetwork was assigned; a
            // cancellation inside buildNetwork leaves goNetwork null here.
            EdgeNeighbors.destroyNetwork(goNetwork);
		}
	}

    private void selectGoTarget(CyNetworkView pivotViewingNetworkView, CyNode pivotNode) {
        final List<CyEdge> edges = EdgeNeighbors.getAdjacentEdges(pivotViewingNetworkView.getModel(), pivotNode);

		// With several edges the pivot itself is highlighted with no filter. With exactly one, the
		// edge's target is highlighted as GO. With none, nothing is highlighted.
		if (edges.size() > 1) {
			ViewManagerApi.defaultInstance.highlightNode(pivotViewingNetworkView, pivotNode, null);
		} else if (edges.size() == 1) {
			final CyNode pivot = edges.get(0).getTarget();
			ViewManagerApi.defaultInstance.highlightNode(pivotViewingNetworkView, pivot, EnrichmentFilter.GO);
		}
	}
}
