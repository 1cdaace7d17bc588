package com.telvizo.labs.enviz.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.telvizo.labs.enviz.ui.model.EnrichmentInputPath;
import com.telvizo.labs.enviz.ui.model.PathSetting;
import com.telvizo.labs.enviz.ui.model.SampleInputPath;

// clears the primary and pivot data paths once the source path is set.
class ClearDataListener implements PropertyChangeListener {
	
	final EnvizControlPanel controller;
	
	ClearDataListener(EnvizControlPanel controller) {
		this.controller = controller;
	}
		
	@Override
	public final void propertyChange(PropertyChangeEvent e) {
		PathSetting changed = (PathSetting)e.getSource();
		//only care about the path being set
		if (!changed.hasPath()) {
			return;
		}
		// Both paths are reset to a single space rather than null. That is the value this listener
		// uses to clear them.
		EnrichmentInputPath.INSTANCE.setPath(" ");
		SampleInputPath.INSTANCE.setPath(" ");
	}
	
}
