/*
 * Reacts to a moved color anchor by building a range for the focused property of the current
 * network and applying it to the owner's visualization styles.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.data.BoundType;
import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.ui.sliders.AnchorListener;
import com.telvizo.labs.enviz.ui.sliders.ColorAnchor;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;

/**
 * Turns a moved color anchor into a range on the focused property and applies it to the panel's
 * visualization styles.
 */
class EnrichThumbListener implements AnchorListener {

	final EnvizControlPanel owner;

	EnrichThumbListener(final EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void onAnchorMoved(final ColorAnchor anchor, final double val) {
		final String prop = EdgeNeighbors.getFocusedPropertiesKey(org.cytoscape.utils.CyUtils.getCurrentNetwork());
		// With no focused property on the current network the move is ignored.
		if (prop == null) {
			return;
		}

		Range r = null;
		// Compared by identity with the owner's lower anchor; any other anchor sets the upper
		// bound.
		if (anchor == EnvizControlPanel.getLowerAnchor(owner)) {
			r = EnvizControlPanel.getVisualizationStyles(owner).enrichmentRangeWithBound(prop, Double.valueOf(val), BoundType.LOWER);
		} else {
			r = EnvizControlPanel.getVisualizationStyles(owner).enrichmentRangeWithBound(prop, Double.valueOf(val), BoundType.UPPER);
		}
		EnvizControlPanel.getVisualizationStyles(owner).applyEnrichmentRange(prop, r, true);

		// Each handled move is also printed to standard error.
		System.err.println("Enrich Thumb Moved, val: " + val);
	}
}
