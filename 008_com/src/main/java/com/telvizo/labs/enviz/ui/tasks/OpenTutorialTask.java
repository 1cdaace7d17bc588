/*
 * Builds the path to the user tutorial PDF in the help folder under the versioned application
 * directory. It turns that path into a local file URL and opens it through Cytoscape's OpenBrowser
 * service.
 */
package com.telvizo.labs.enviz.ui.tasks;

import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.lsiutils.LSIURLUtils;

import java.io.File;

import org.cytoscape.util.swing.OpenBrowser;
import org.cytoscape.utils.CyUtils;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskMonitor;

public class OpenTutorialTask extends AbstractTask {
	public OpenTutorialTask() {}

	@Override
	public final void run(TaskMonitor taskMonitor) {
		// The directory string is joined to "help" with no separator in between, so it must
		// already end with one. A directory D plus a separator gives D, separator, help,
		// separator, ENVizUserTutorial.pdf.
		String tutorialFileName = FileUtils.getVersionedAppDir() + "help"
				+ File.separator + "ENVizUserTutorial.pdf";
		OpenBrowser openBrowser = 
				CyUtils.getServiceRegistrar().getService(OpenBrowser.class);
		openBrowser.openURL(LSIURLUtils.fileToLocalURL(tutorialFileName));
	}
}
