/*
 * Offers the statistics dialog in an edge's context menu. isReady enables it only when table data
 * can be created for the edge and the edge is one of three kinds checked by EdgeNeighbors.
 * createTaskIterator wraps one StatsDialogTask for the edge model and its view.
 */
package com.telvizo.labs.enviz.ui.tasks;

import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.task.AbstractEdgeViewTaskFactory;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskIterator;

public class StatsTaskFactory extends AbstractEdgeViewTaskFactory {

	public StatsTaskFactory() { super(); }

	@Override
	public final TaskIterator createTaskIterator(
			View<CyEdge> edgeView,
			CyNetworkView netView) {
		return new TaskIterator(
				new Task[] { new StatsDialogTask(netView, edgeView.getModel()) });
	}

	@Override
	public final boolean isReady(View<CyEdge> edgeView,CyNetworkView netView) {
		CyEdge edge = edgeView.getModel();
		CyNetwork net = netView.getModel();
		// Null table data rules the edge out before any of the edge-kind checks run.
		if (ViewManagerApi.defaultInstance.createTableData(net, edge) == null) {
			return false;
		}
		// The short-circuit OR makes the edge ready as soon as any one of the three checks holds.
		return EdgeNeighbors.isBioToGo(net, edge) || 
				EdgeNeighbors.isBioToPathway(net, edge) || 
				EdgeNeighbors.isBioToAnnotation(net, edge);
	}
}
