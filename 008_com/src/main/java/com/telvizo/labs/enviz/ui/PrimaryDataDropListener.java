package com.telvizo.labs.enviz.ui;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;

import com.telvizo.labs.enviz.ui.model.EnrichmentInputPath;

@SuppressWarnings("serial")
class PrimaryDataDropListener extends AbstractFileDropListener 
implements DropTargetListener {
	
	final InteractiveLegendPanel panel;
	
	public PrimaryDataDropListener(InteractiveLegendPanel panel) {
		super(FileType.PRIMARY_DATA, true);
		this.panel = panel;
	}
	
	/**
	 * If there is no usable path, the drop completes as failed. Otherwise the path goes into
	 * EnrichmentInputPath.
	 */
	@Override
	public final void drop(DropTargetDropEvent e) {
		System.err.println("begin primary data drop");
		String dragPath = getDroppedPath(e);
		if (dragPath == null) {
			e.dropComplete(false);
			return;
		}
		EnrichmentInputPath.INSTANCE.setPath(dragPath);
		e.dropComplete(true);
	}

}
