/*
 * Shows a non-modal dialog with an HTML table of enrichment statistics for one edge. It builds
 * EnrichmentEdgeInfo from the network and edge, and stops silently if none is available. The term
 * label is shortened, and the EnrichmentValue attribute is formatted to at most one decimal place.
 * The private append helpers write the header and then the rows for enrichment, N, n, B and b into
 * one StringBuilder. A JLabel renders the resulting HTML.
 */
package com.telvizo.labs.enviz.ui.tasks;

import com.telvizo.labs.enviz.data.EnrichmentEdgeInfo;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.attributes.AttributeWriter;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.lsiutils.gui.MiscGUI;

import java.text.DecimalFormat;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.utils.CyUtils;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

public class StatsDialogTask extends AbstractDataCopyTask {

	private final CyNetworkView view;
	private final CyEdge edge;

	/**
	 * The view and edge are stored here and used only later, when run is called.
	 */
	public StatsDialogTask(CyNetworkView view, CyEdge edge) {
		super("Displaying Stats");
		this.view = view;
		this.edge = edge;
	}

	@Override
	public final void run(TaskMonitor taskMonitor) {
		taskMonitor.setTitle(getTaskName());
		showStatsDialog(view,edge);
	}

	private void showStatsDialog(CyNetworkView netView,CyEdge edge) {
		CyNetwork net = netView.getModel();
		// A null result means the edge has no enrichment data, so no dialog is shown.
		EnrichmentEdgeInfo info = EnrichmentEdgeInfo.create(net, edge);
		if (info == null) {
			return;
		}
		// The term label is shortened with truncateWithEllipsis and a limit of 25. That same
		// shortened text labels the header and the B and b rows.
		String edgeLabel = MessageDialogs.truncateWithEllipsis(AttributeAccess.getLabel(net, info.getTermNode()), 25);
		String nodeName = AttributeAccess.getName(net, info.getGeneNode());
		// The "#.#" pattern keeps at most one decimal and drops a trailing zero: 3.14159 becomes
		// "3.1", and 2.0 becomes "2".
		String enrichmentVal = new DecimalFormat("#.#").format(
				AttributeWriter.getValue(net, edge, "EnrichmentValue", Double.class));
		StringBuilder html = new StringBuilder();
		// The header must come first because it opens the html and table tags. The call order
		// after it fixes the order of the rows.
		appendHeader(edgeLabel, nodeName,html);
		appendEnrichment(info, enrichmentVal, html);
		appendTotal(info, html);
		appendSourceCount(info, html);
		appendIndex(info, edgeLabel, html);
		appendTargetCount(info,edgeLabel,html);
		// This closes the table and html tags that appendHeader opened.
		html.append("</table></html>");
		// The title uses the edge's own label, not the truncated term label. False makes the
		// dialog non-modal, so run returns while it is still open.
		final JDialog dialog = new JDialog(
				CyUtils.getMainFrame(),
				"Stats for " + AttributeAccess.getLabel(net, edge),
				false);
		JLabel label = new JLabel(html.toString());
		dialog.add(label);
		dialog.pack();
		// Closing the window disposes it, which releases each dialog this task creates.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		MiscGUI.configureComponent(dialog, null, null, null);
		dialog.setVisible(true);
	}

	private void appendTargetCount(EnrichmentEdgeInfo info, String edgeLabel,StringBuilder html) {
		html.append("<tr><td>b (Genes above cutoff in '");
		html.append(edgeLabel);
		html.append("')</td><td>");
		html.append(info.getTargetCount());
		html.append("</td></tr>");
	}

	/**
	 * The B row shows the value of getIndex.
	 */
	private void appendIndex(EnrichmentEdgeInfo info, String edgeLabel, StringBuilder html) {
		html.append("<tr><td>B (Genes in '");
		html.append(edgeLabel);
		html.append("')</td><td>");
		html.append(info.getIndex());
		html.append("</td></tr>");
	}

	private void appendSourceCount(EnrichmentEdgeInfo info, StringBuilder html) {
		html.append("<tr><td>n (genes above correlation cutoff)</td><td>");
		html.append(info.getSourceCount());
		html.append("</td></tr>");
	}

	private void appendTotal(EnrichmentEdgeInfo info,StringBuilder html) {
		html.append("<tr><td>N (total primary genes)</td><td>");
		html.append(info.getTotalCount());
		html.append("</td></tr>");
	}

	private void appendEnrichment(EnrichmentEdgeInfo info, String val, StringBuilder html) {
		html.append("<tr><td>Enrichment value</td><td>");
		html.append(val);
		html.append("</td></tr>");
	}

	private void appendHeader(String edgeLabel, String nodeName, StringBuilder html) {
		html.append("<html>Stats for edge between '");
		html.append(edgeLabel);
		html.append("' and ");
		html.append(nodeName);
		// Opens the table and writes its two-column heading row. The helpers after this append one
		// row each.
		html.append(":<p></p><table><tr><th>Statistic</th><th>Value</th></tr>");
	}
}
