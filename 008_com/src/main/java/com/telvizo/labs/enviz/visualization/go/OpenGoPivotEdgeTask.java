package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.MessageDialogs;

import org.cytoscape.model.CyEdge;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

/**
 * For opening an edge from a GO Term to a pivot node.
 */
public class OpenGoPivotEdgeTask extends AbstractDataCopyTask {
    private final CyEdge edge;
    private final CyNetworkView view;




    /**
     * All we require: the edge and the EnrichmentGO network that it's part of.
     */
    public OpenGoPivotEdgeTask(CyNetworkView view, CyEdge edge) {
        // This title is what the task is reported under.
        super("Obtain genes for GO Term & Pivot Node");
        this.edge = edge;
        this.view = view;
    }

    /**
     * Not implemented yet; only shows an error message.
     */
    @Override
    public final void run(TaskMonitor tm) {
        // tm is never updated; running the task only shows this error dialog.
        MessageDialogs.showError("Open GO-Pivot Edge is NOT yet implemented!");
    }

}
