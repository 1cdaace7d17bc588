package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.DataInputPath;
import com.telvizo.labs.enviz.ui.model.EnrichmentInputPath;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.visualization.go.GoTermCategory;
import com.telvizo.labs.enviz.visualization.pathway.PathwayFileTaskFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.cytoscape.utils.CyUtils;

/**
 * The menu that builds an annotations file for the primary data: from one GO hierarchy, or from
 * the organism's WikiPathways. It opens under the expander and on the Annotations button.
 */
class GenerateAnnotationsAction implements ActionListener {

	final InteractiveLegendPanel legend;
	final EnvizControlPanel controlPanel;

	GenerateAnnotationsAction(InteractiveLegendPanel legend, EnvizControlPanel controlPanel) {
		this.legend = legend;
		this.controlPanel = controlPanel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The expander is hidden while the legend is collapsed; the menu then opens on the panel.
		final Component c = ((Component) e.getSource()).isShowing() ? (Component) e.getSource() : controlPanel;
		showPopup(c, 0, c == controlPanel ? 0 : c.getHeight());
	}

	final void showPopup(Component invoker, int x, int y) {
		final JPopupMenu menu = new JPopupMenu();
		addItem(menu, "GO Biological Process", new RunEnrichmentAction(this, GoTermCategory.BIOLOGICAL_PROCESS.toString()));
		addItem(menu, "GO Molecular Function", new RunEnrichmentAction(this, GoTermCategory.MOLECULAR_FUNCTION.toString()));
		addItem(menu, "GO Cellular Component", new RunEnrichmentAction(this, GoTermCategory.CELLULAR_COMPONENT.toString()));
		addItem(menu, "WikiPathways", e -> {
			if (validateFiles(this, getSourceFile(), getTargetFile()))
				CyUtils.getAppAdapter().getTaskManager().execute(
						new PathwayFileTaskFactory(getSourceFile(), getTargetFile(), getSourceName()).createTaskIterator());
		});
		menu.show(invoker, x, y);
	}

	private void addItem(JPopupMenu menu, String title, ActionListener action) {
		final JMenuItem item = new JMenuItem(title);
		item.addActionListener(action);
		menu.add(item);
	}

	/** The annotations file to write. */
	final File getSourceFile() {
		return new File(DataInputPath.INSTANCE.getPath().trim());
	}

	/** The primary data whose genes the file lists. */
	final File getTargetFile() {
		return new File(EnrichmentInputPath.INSTANCE.getPath().trim());
	}

	/** The organism. */
	final String getSourceName() {
		return controlPanel.getOrganism();
	}

	static final GenerateAnnotationsAction getSettings(GenerateAnnotationsAction action) {
		return action;
	}

	/**
	 * True when the organism is chosen, the primary data can be read and an annotations path is
	 * given; otherwise the user is told what is missing.
	 */
	static final boolean validateFiles(GenerateAnnotationsAction action, File annotations, File primaryData) {
		if (action.controlPanel.isPlaceholderOrganism()) {
			MessageDialogs.showError("Choose an organism before generating annotations.");
			return false;
		}
		if (!DataInputPath.INSTANCE.hasPath()) {
			MessageDialogs.showError("Fill in the Annotations field with the file to create.");
			return false;
		}
		if (!EnrichmentInputPath.INSTANCE.hasPath() || !primaryData.canRead()) {
			MessageDialogs.showError("The annotations are made for the genes of the Primary Data file, which can't be read: '"
					+ primaryData + "'.");
			return false;
		}
		return true;
	}
}
