/*
 * Opens the project's data web page in the system browser, using the OpenBrowser service looked up
 * from the Cytoscape service registrar each time the task runs.
 */
package com.telvizo.labs.enviz.ui.tasks;

import org.cytoscape.util.swing.OpenBrowser;
import org.cytoscape.utils.CyUtils;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskMonitor;

public class OpenDataPageTask extends AbstractTask {

	public OpenDataPageTask() {}

	@Override
	public final void run(TaskMonitor taskMonitor) {
		OpenBrowser openBrowser = CyUtils.getServiceRegistrar().getService(OpenBrowser.class);
		openBrowser.openURL("http://enviz-data.example/ENViz/data.html");
	}
}
