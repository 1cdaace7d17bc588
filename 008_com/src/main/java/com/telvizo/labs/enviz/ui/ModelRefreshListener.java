package com.telvizo.labs.enviz.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.telvizo.labs.enviz.ui.model.PathSetting;
import com.telvizo.labs.enviz.ui.model.ReportOutputPath;

// copies the path of a changed PathSetting into the model,
// leaving the model's enabled state as it was.
class ModelRefreshListener implements PropertyChangeListener {
		
		final EnvizControlPanel controller;
		private ReportOutputPath model;
		
	ModelRefreshListener(
			EnvizControlPanel controller, ReportOutputPath model) {
		this.controller = controller;
		this.model = model;
	}
		
	@Override
	public final void propertyChange(PropertyChangeEvent e) {
		PathSetting updated = (PathSetting)e.getSource();
		// Events whose source has no path are ignored, so a cleared setting never clears the
		// model.
		if (!updated.hasPath()) {
			return;
		}
		boolean isModelEnabled = model.isEnabled();
		// The path is set while the model is disabled. The model's earlier state is put back
		// afterwards.
		model.setEnabled(false);
		model.setPath(updated.getPath());
		model.setEnabled(isModelEnabled);
	}
	
}
