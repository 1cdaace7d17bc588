/*
 * When an anchor moves, it looks up the current network's focused attribute and builds a new
 * cumulative range with the moved value as one bound. It then applies that range through the
 * control panel's visualization styles. Nothing changes when no attribute is focused.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.data.BoundType;
import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.ui.sliders.AnchorListener;
import com.telvizo.labs.enviz.ui.sliders.ColorAnchor;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;

// updates the lower or upper bound of the focused attribute's range
// when a color anchor is moved.
class SliderThumbListener implements AnchorListener {
	
	final EnvizControlPanel controller;
	
	SliderThumbListener(EnvizControlPanel controller) {
		this.controller = controller;
	}
	
	@Override
	public final void onAnchorMoved(ColorAnchor anchor, double value) {
		String focusedAttribute = EdgeNeighbors.getFocusedPropertiesKey(org.cytoscape.utils.CyUtils.getCurrentNetwork());
		if (focusedAttribute == null) {
			return;
		}

		Range r = null;
		// Only the cumulative lower anchor sets the lower bound; any other anchor reported here is
		// treated as the upper one.
		if(anchor == EnvizControlPanel.getCumLowerAnchor(controller))
			r = EnvizControlPanel.getVisualizationStyles(controller).cumulativeRangeWithBound(focusedAttribute, value, BoundType.LOWER);
		else
			r = EnvizControlPanel.getVisualizationStyles(controller).cumulativeRangeWithBound(focusedAttribute, value, BoundType.UPPER);
		
		EnvizControlPanel.getVisualizationStyles(controller).applyCumulativeRange(focusedAttribute, r, true);
		
		System.err.println("Thumb Moved, val: " + value);
	}
}
