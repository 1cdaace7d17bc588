/*
 * Reads the source file, target file and source name from the owner's settings, checks the two
 * files through the owner, and runs the tasks of a GoFileTaskFactory, built with the namespace
 * given at construction, on Cytoscape's task manager.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import org.cytoscape.work.TaskFactory;

import com.telvizo.labs.enviz.visualization.go.GoFileTaskFactory;

class RunEnrichmentAction implements ActionListener {

	final GenerateAnnotationsAction owner;

	private final String namespace;

	RunEnrichmentAction(final GenerateAnnotationsAction owner, final String namespace) {
		this.owner = owner;
		this.namespace = namespace;
	}

	@Override
	public final void actionPerformed(final ActionEvent action) {
		final File sourceFile = GenerateAnnotationsAction.getSettings(owner).getSourceFile();
		final File targetFile = GenerateAnnotationsAction.getSettings(owner).getTargetFile();
		final String rootName = GenerateAnnotationsAction.getSettings(owner).getSourceName();

		// When the owner rejects the files nothing runs here.
		if (!GenerateAnnotationsAction.validateFiles(owner, sourceFile, targetFile))
			return;

		final TaskFactory goTaskFactory = new GoFileTaskFactory(sourceFile, targetFile, rootName, namespace);
		org.cytoscape.utils.CyUtils.getAppAdapter().getTaskManager().execute(goTaskFactory.createTaskIterator());
	}
}
