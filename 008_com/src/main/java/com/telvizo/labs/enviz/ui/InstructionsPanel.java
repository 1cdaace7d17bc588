package com.telvizo.labs.enviz.ui;

import javax.swing.JLabel;

/**
 * The steps of an ENViz session, shown at the top of the control panel.
 */
class InstructionsPanel extends JLabel {

	private static final long serialVersionUID = 1L;

	final EnvizControlPanel owner;

	InstructionsPanel(EnvizControlPanel owner) {
		super("<html><body style='width: 260px'><b>Analysis:</b> choose the organism, the Primary Data and Pivot Data (or a Correlation Matrix), "
				+ "the Annotations file (or generate it with the triangle of the legend) and where the Analysis Results "
				+ "go, then press Analyze.<br><b>Visualization:</b> choose Analysis Results and press Visualize; the "
				+ "sliders set the coloring of the networks.</html>");
		this.owner = owner;
	}
}
