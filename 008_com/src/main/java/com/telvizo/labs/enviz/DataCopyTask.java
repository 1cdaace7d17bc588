/*
 * Background task that sets the app up at startup: it registers session and network-view listeners
 * and two equation functions, runs app start-up, copies bundled data and help folders into the
 * versioned app directory, and carries property and data files over from an earlier installation.
 * It then loads properties, builds the control panel and registers the shutdown save handler.
 * Everything happens inside run() in a fixed order. The copy helpers share the pendingFiles map
 * and the inherited cancelled flag. A null previous version means a fresh setup with nothing to
 * carry over.
 */
package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.ui.EnvizControlPanel;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.CompressionType;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.OverwritePolicy;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.visualization.CumulativeFunction;
import com.telvizo.labs.enviz.visualization.EnrichmentFunction;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.cytoscape.application.events.CyShutdownListener;
import org.cytoscape.equations.EquationCompiler;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.session.events.SessionAboutToBeLoadedListener;
import org.cytoscape.session.events.SessionAboutToBeSavedListener;
import org.cytoscape.session.events.SessionLoadCancelledListener;
import org.cytoscape.session.events.SessionLoadedListener;
import org.cytoscape.session.events.SessionSaveCancelledListener;
import org.cytoscape.session.events.SessionSavedListener;
import org.cytoscape.utils.CyUtils;
import org.cytoscape.view.model.events.NetworkViewAddedListener;
import org.cytoscape.work.TaskMonitor;
import org.osgi.framework.Bundle;

class DataCopyTask extends AbstractDataCopyTask
{
    final ENViz app;

	public DataCopyTask(ENViz app, String previousversion) {
		// The null check picks the task title: setup wording for a fresh install, or copy wording
		// that names the earlier version.
		super(previousversion == null ? "Setting Up ENViz" : "Copying Data Files from ENViz " + previousversion);
		this.app = app;
		previousVersion = previousversion;
	}
	
	@Override
	public final void run(final TaskMonitor taskMonitor) 
	{
		// Puts the same choice of title on the monitor supplied by the task manager.
		if (previousVersion == null)
			taskMonitor.setTitle("Settting Up ENViz ");
		else
			taskMonitor.setTitle("Copying Data Files from ENViz " + previousVersion);
	    // Wraps the monitor so the file copies below can report status and progress through it.
	    final ProgressListener progressListener = new ProgressListener(this, taskMonitor);
		
		// register the session and network view listeners
	    CyServiceRegistrar registrar = CyUtils.getServiceRegistrar();
		registrar.registerService(new SessionInfoSaver(app), SessionAboutToBeSavedListener.class, new Properties());
		registrar.registerService(new SessionInfoLoader(app), SessionLoadedListener.class, new Properties());
		registrar.registerService(new SessionSavedHandler(app), SessionSavedListener.class, new Properties());
		registrar.registerService(new SessionLoadCancelledHandler(app), SessionLoadCancelledListener.class, new Properties());
		registrar.registerService(new SaveCancelledHandler(app), SessionSaveCancelledListener.class, new Properties());
		registrar.registerService(new SessionLoadingListener(app), SessionAboutToBeLoadedListener.class, new Properties());
		// A second listener on the session-loaded event, alongside the loader registered above.
		registrar.registerService(new SessionViewRestorer(app), SessionLoadedListener.class, new Properties());
		registrar.registerService(new ViewRebuildListener(app), NetworkViewAddedListener.class, new Properties());

		// Once the two functions are registered with the equation parser, table formulas can use
		// them.
		EquationCompiler compiler = registrar.getService(EquationCompiler.class);
		compiler.getParser().registerFunction(new EnrichmentFunction());
		compiler.getParser().registerFunction(new CumulativeFunction());

		// Start-up runs after the listeners are in place and before any files are copied.
		ENViz.startUp(app);

        // Copying finishes before the properties are fetched and loaded below.
        copyDataFiles(progressListener, previousVersion);
		
		// The saved flags are read as the properties are loaded, before the control panel can
		// change them; the shutdown handler gets the state from before.
		NetworkView generalProps = ENViz.getLoadedGeneralProperties(app);
		boolean generalPropsWereSaved = generalProps.isSaved();
		NetworkSettings archiveProps = ENViz.getLoadedArchiveProperties(app);
		boolean archivePropsWereSaved = archiveProps.isSaved();
		ENViz.loadAllProperties(app);

		// The enrichment colouring of the default styles comes from the general properties.
		VisualizationStyles.defaultInstance.setEnrichmentOptions(generalProps);

		// The panel is built from the general properties; the created object is not kept here.
		new EnvizControlPanel(generalProps);
			
		// Registered only after both properties exist, because the handler is constructed with
		// them.
		CyUtils.getServiceRegistrar().registerService(new PropertiesSaveListener(app, generalProps, archiveProps, generalPropsWereSaved, archivePropsWereSaved), CyShutdownListener.class, new Properties());

		// finishSetup, setStarted(true) and afterStartup run last, in this order, after the panel
		// and the shutdown handler exist.
		ENViz.finishSetup(app);

		ENViz.setStarted(app, true);
		
		ENViz.afterStartup(app);
	}
	
	// copy data files (both those in the jar and copies from previous version of ENViz), with progress reporting
	private void copyDataFiles(ProgressListener progressListener, String previousVersion)
	{
		// Top-level bundle folders to copy; each ends with a slash because it is appended directly
		// to the install directory path.
		List<String> subdirectories = new ArrayList<String>();
		subdirectories.add("data/");
		subdirectories.add("help/");
	
		// Destination root; bundle entry paths are joined to it by plain concatenation, so it
		// needs a trailing separator.
		final String dataFileDirName = FileUtils.getVersionedAppDir();
		
		String WPDataFilePath = "/data/wikipathways/wikipathways_data_Homo_sapiens.tab";
		// The bundled pathway table acts as a sentinel: if the bundle lacks it, neither folder is
		// copied.
		copyBundleDirectory("ENViz", dataFileDirName, WPDataFilePath, subdirectories);

		// if this is an upgraded installation, copy the data files from the old version to the new one
		copyPreviousSettings(progressListener, previousVersion);
	}

	private void copyPreviousSettings(ProgressListener progressListener, String previousVersion)
	{
		// A fresh install has nothing to carry over.
		if (previousVersion == null)
			return;

		progressListener.setStatusMessage("Copying Your Previous ENViz Properties...");

		// The source path is the earlier version's subdirectory plus the file name; each property
		// file is copied only if it exists there.
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtils.getNamedSubdir(previousVersion));
		sb.append(ENVizConfig.INSTANCE.archivePropsFile);
		String fileName = sb.toString();
		boolean fileIsPresent = FileUtils.fileExists(fileName, false);

		if (fileIsPresent)
			copyPropertyFile(previousVersion, ENVizConfig.INSTANCE.archivePropsFile);

		sb = new StringBuilder();
		sb.append(FileUtils.getNamedSubdir(previousVersion));
		sb.append(ENVizConfig.INSTANCE.generalPropsFile);
		fileName = sb.toString();
		fileIsPresent = FileUtils.fileExists(fileName, false);

		if (fileIsPresent)
			copyPropertyFile(previousVersion, ENVizConfig.INSTANCE.generalPropsFile);

		// copy other data files
		progressListener.setStatusMessage("Copying GO Onotology Table...");
	
		// Cancellation is checked before each data file, so a cancel stops before the next copy
		// begins.
		if (cancelled) return;
		// The ontology file is plain text and gets no compression type; the two gene tables below
		// are passed as GZIP, matching their .gz paths.
		CompressionType compressionType = CompressionType.NO_COMPRESSION;
		copyDataFile(ENVizConfig.INSTANCE.geneOntologyPath, previousVersion, compressionType, ENVizConfig.INSTANCE.maxFileAgeSeconds, "Copying GO Onotology Table...", progressListener);
	
		if (cancelled) return;
		progressListener.setStatusMessage("Copying Gene Info Table...");
		compressionType = CompressionType.GZIP_COMPRESSION;
		copyDataFile(ENVizConfig.INSTANCE.geneInfoPath, previousVersion, compressionType, ENVizConfig.INSTANCE.maxFileAgeSeconds, "Copying Gene Info Table...", progressListener);

		if (cancelled) return;
		progressListener.setStatusMessage("Copying Gene2Go Mapping Table...");
		compressionType = CompressionType.GZIP_COMPRESSION;
		copyDataFile(ENVizConfig.INSTANCE.gene2GoPath, previousVersion, compressionType, ENVizConfig.INSTANCE.maxFileAgeSeconds, "Copying Gene2Go Mapping Table...", progressListener);
	}

	/**
	 * Copies one property file from the earlier version's subdirectory to the same name under the
	 * current versioned directory, replacing any file there; a failure shows an error dialog and
	 * setup carries on.
	 */
	private void copyPropertyFile(String previousVersion, String fileName)
	{
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtils.getNamedSubdir(previousVersion));
        sb.append(fileName);
        String sourceFile = sb.toString();

        sb = new StringBuilder();
        sb.append(FileUtils.getVersionedAppDir());
        sb.append(fileName);
        String oldCopy = sb.toString();

        try
        {
            // No status message or progress listener is passed here.
            FileUtils.copyFile(sourceFile, oldCopy,
                CompressionType.NO_COMPRESSION, OverwritePolicy.YES, null, null);
        }
        catch (IOException ioException)
        {
            MessageDialogs.showError("We couldn't copy the properties file '" + sourceFile + "' to '" + oldCopy + "'!");
        }
	}
	
	/**
	 * Carries one data file over from the earlier version; the relative path is the same on both
	 * sides.
	 */
	private void copyDataFile(String relativePath, String previousVersion, 
		    CompressionType compressionType, int maxAge, String message, ProgressListener progressListener)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtils.getNamedSubdir(previousVersion));
		sb.append(relativePath);
		String sourceFile = sb.toString();

		boolean fileExists = FileUtils.fileExists(sourceFile, false);
		// A missing source is skipped without any message.
		if (!fileExists)
			return;

		File dataFile = new File(sourceFile);

		// Files that isOlderThan reports as older than maxAge seconds are not carried over; with
		// the configured 2,592,000 seconds, a table 31 days old is skipped.
		boolean fileIsStale = FileUtils.isOlderThan(dataFile, maxAge);
		if (fileIsStale)
			return;

		sb = new StringBuilder();
		sb.append(FileUtils.getVersionedAppDir());
		sb.append(relativePath);
		String copyFile = sb.toString();
		
		try{
			// Overwrites any existing copy; an IOException shows an error dialog instead of
			// stopping setup.
			FileUtils.copyFile(sourceFile, copyFile, compressionType, OverwritePolicy.YES, message, progressListener);
		}
		catch(IOException ioe){
			MessageDialogs.showError("We couldn't copy the file '" + sourceFile + "' to '" + copyFile + "'!");
		}
	}
	
	/**
	 * Copies each named bundle folder into installDirectory, but only when the sentinel resource
	 * exists in the bundle.
	 */
	public final void copyBundleDirectory(String appName, String installDirectory, 
			String sentinelFileName, List<String> exemplarEntryNames)
	{
		if (installDirectory == null)
		{
			MessageDialogs.showError("Error: " + appName + "install directory was null!");
			return;
		}
			
		// The bundle comes from the app's stored bundle context.
		Bundle bundle = ENViz.getBundleContext(app).getBundle();
				
		URL sentinelUrl = bundle.getResource(sentinelFileName);
		if (sentinelUrl == null)
			// silent return: no error dialog when the sentinel resource is absent
			return;
		
		for (String entryName : exemplarEntryNames)
			copyBundleEntries(bundle, installDirectory, entryName);
		
		checkPendingFiles(pendingFiles);
	}

	/**
	 * Recursively mirrors one bundle folder: it creates the matching directory, then copies each
	 * leaf entry and recurses into each entry that has children of its own.
	 */
	private void copyBundleEntries(Bundle bundle, String installDirectory, String entryPath)
	{
		// Child names come back as full bundle paths (a child of data/ looks like data/x.txt), so
		// they are passed on unchanged and appended to installDirectory.
		Enumeration<?> entryEnumeration = bundle.getEntryPaths(entryPath);
		// When the path has no entries, this branch only probes the resource and then returns.
		if (entryEnumeration == null)
		{
			URL url = bundle.getResource(entryPath);
			if (url == null)
				return;
			try{
				url.openConnection();
			}catch(IOException ioe){
				System.err.println("Got error opening connection: " + ioe.getMessage());
				ioe.printStackTrace();
			}			
			return;
		}
		// The directory is made before its children are copied; if that fails, a dialog is shown
		// but the loop still runs.
		ensureDirectory(installDirectory + entryPath);
		while(entryEnumeration.hasMoreElements())
		{
			String entryName = (String)entryEnumeration.nextElement();
			// An entry with sub-entries is treated as a folder and recursed into; otherwise it is
			// copied as a file.
			if (bundle.getEntryPaths(entryName) == null)
				copyBundleEntry(bundle, installDirectory, entryName);
			else
				copyBundleEntries(bundle, installDirectory, entryName);
		}
	}

	/**
	 * Copies one bundle resource to the same relative path under installDirectory. Returns false
	 * when the resource or connection is unavailable, the target is a directory, or an IOException
	 * occurs; returns true when the file is written or an existing file is kept.
	 */
	private boolean copyBundleEntry(Bundle bundle, String installDirectory, String entryPath)
	{
		URL url = bundle.getResource(entryPath);
		if (url == null)
		{
			return false;
		}

		URLConnection connection = null;
		try{
			connection = url.openConnection();
			if (connection == null)
				return false;
		}catch(IOException ioe){
			System.err.println("We couldn't open a URLConnection to " + url + " got error: " + ioe.getMessage());
			return false;
		}
		
		// See if we can open the output file
		String fullPath = installDirectory + entryPath;
		File outputFile = new File(fullPath);
		if (outputFile.exists())
		{
			if (!outputFile.isFile())
			{
				MessageDialogs.showError("Tried to create the file '" + outputFile.getAbsolutePath() + "' but this is an existing directory!");
				return false;
			}
			// An existing regular file is compared with a zero timestamp: when its modification
			// time is zero or later, it is kept and treated as copied.
			long timestamp = 0L;
			if (timestamp <= outputFile.lastModified())
				return true;
			// Otherwise the file and its source URL are recorded in pendingFiles, and the file is
			// overwritten below.
			pendingFiles.put(outputFile, url);
		}
		InputStream inputStream = null;
		BufferedInputStream bis = null;
		FileOutputStream fis = null;
		try {
			inputStream = connection.getInputStream();
			bis = new BufferedInputStream(inputStream);
			fis = new FileOutputStream(outputFile);
			
			// Copies in 2048-byte chunks; read returns -1 at end of stream, which ends the loop.
			int size = 2048;
			byte[] b = new byte[size];
			int length = 0;
			
			while((length = bis.read(b)) > 0) {
				fis.write(b, 0, length);
			}
			
			// The streams are closed before the modification time is set; the finally block closes
			// them again, which has no effect on streams already closed.
			if (bis != null)
			{
				fis.close();
				bis.close();
			}
			
			// The copy gets modification time zero, so a later run finds timestamp 0 <=
			// lastModified above and keeps the file instead of copying it again; if setting the
			// time fails, this is only logged.
			long modTime = 0L;
			boolean set = outputFile.setLastModified(modTime);
			if (!set)
				MiscUtils.log("FAILED to set last modified time for " + fullPath);
			
		}catch(IOException ioe){
			// Any read or write failure shows a dialog and reports the entry as not copied.
			MessageDialogs.showError("In attempting to read from the jar file or write the file '" + outputFile + 
					"'<P> we got the IOException: " + ioe.getMessage());
			return false;
		}finally{
			// Close the input & output streams, ignoring any errors
			try {
				if(fis != null)
					fis.close();
			    if(bis != null)
			    	bis.close();
			    if(inputStream != null)
			    	inputStream.close();
			} catch (IOException e) {}
		}

		return true;
	}
		 
	/**
	 * Makes sure the path is a directory, creating missing parents with mkdirs. Returns false with
	 * an error dialog when a file stands at the path or creation fails, and true when the
	 * directory exists or was made.
	 */
	private boolean ensureDirectory(String installDirectory)
	{
		File directory = new File(installDirectory);
		if (directory.isFile())
		{
			MessageDialogs.showError("Tried to create the directory '" + installDirectory + "' but this is an existing file!");
			return false;
		}
	
		if (!directory.isDirectory())
		{
			boolean made = directory.mkdirs();
			if (!made)
				MessageDialogs.showError("We couldn't create the directory '" + installDirectory + "' for placing user data!");
			return made;
		}

		return true;
	}

	private void checkPendingFiles(Map pendingFiles)
	{
		if (pendingFiles.isEmpty()) return;
	}

	/**
	 * Raw map from target File to source URL, filled by copyBundleEntry and passed to
	 * checkPendingFiles after all folders are copied.
	 */
	private Map pendingFiles = new HashMap();
	/**
	 * Label of the earlier installation to carry data from, or null for a fresh setup.
	 */
	private String previousVersion;
}
