package org.cytoscape.utils;

import org.cytoscape.view.model.CyNetworkView;

/*
* A Runnable that remembers enough state to later cause 
* an async apply layout and/or apply style
*/

final class ViewUpdateTask implements Runnable{
	final CyNetworkView view;
	final StyleFlag styleFlag;
	final LayoutFlag layoutFlag;
	final LayoutSpec spec;
	/**
	 * Captures its arguments at construction, so a later invokeLater run applies the values given
	 * when it was queued.
	 */
	ViewUpdateTask(
			CyNetworkView view, StyleFlag styleFlag,
			LayoutFlag layoutFlag, LayoutSpec spec) {
		this.view = view;
		this.styleFlag = styleFlag;
		this.layoutFlag = layoutFlag;
		this.spec = spec;
	}
	@Override
	public final void run() {
		CyUtils.applyViewUpdatesNow( view, styleFlag, layoutFlag, spec );
	}
}
