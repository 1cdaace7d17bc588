package com.telvizo.labs.enviz.ui;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;

import com.telvizo.labs.enviz.ui.model.DataInputPath;

@SuppressWarnings("serial")
class AnnotationsDropListener extends AbstractFileDropListener 
implements DropTargetListener {
	
	final InteractiveLegendPanel panel;
	
	public AnnotationsDropListener(InteractiveLegendPanel panel) {
		super(FileType.ANNOTATIONS, true);
		this.panel = panel;
	}
	
	/**
	 * If there is no usable path, the drop completes as failed. Otherwise the path goes into
	 * DataInputPath.
	 */
	@Override
	public final void drop(DropTargetDropEvent e) {
		String dragPath = getDroppedPath(e);
		if (dragPath == null) {
			e.dropComplete(false);
			return;
		}
		DataInputPath.INSTANCE.setPath(dragPath);
		e.dropComplete(true);
	}
	
}
