package com.telvizo.labs.enviz.ui;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;

import com.telvizo.labs.enviz.ui.model.SampleInputPath;

@SuppressWarnings("serial")
class PivotDataDropListener extends AbstractFileDropListener 
implements DropTargetListener {
	
	final InteractiveLegendPanel panel;
	
	public PivotDataDropListener(InteractiveLegendPanel panel) {
		super(FileType.PIVOT_DATA, true);
		this.panel = panel;
	}
	
	/**
	 * If there is no usable path, the drop completes as failed. Otherwise the path goes into
	 * SampleInputPath.
	 */
	@Override
	public final void drop(DropTargetDropEvent e) {
		String dragPath = getDroppedPath(e);
		if (dragPath == null) {
			e.dropComplete(false);
			return;
		}
		SampleInputPath.INSTANCE.setPath(dragPath);	
		e.dropComplete(true);
	}
	
}
