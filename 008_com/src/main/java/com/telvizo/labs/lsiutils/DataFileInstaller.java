/*
 * Copies entries whose names start with any given prefix from the jar holding a class resource
 * into a target directory, through one shared instance. installDataFiles walks the jar's entries,
 * creating directories or copying files, and stops at the first entry that fails, after an HTML
 * error dialog. An existing file is recopied only when its jar entry is newer, and such files are
 * recorded in the pendingUpdates map that finishInstall receives once the walk ends.
 */
package com.telvizo.labs.lsiutils;

import com.telvizo.labs.lsiutils.gui.MiscGUI;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Installer class for copying over user data files from a jar
 * that exist in a particular prefix subdirectory.  Notice that this
 * expects these files to exist in a jar (won't work in other environments
 * yet).
 * 
 *
 */
public class DataFileInstaller {

	private static DataFileInstaller sharedInstance = new DataFileInstaller();
	private Map pendingUpdates = new HashMap();
	
	public static final DataFileInstaller getInstaller() { return sharedInstance; }
	/**
	 * Install the /user directory and create the /out directory.
	 * 
	 * A failure here will be considered a reason to pop up a dialog
	 * that says to turn off installation.
	 */
	public final void installDataFiles(String product, String targetDir, String jarPath, List prefixes, Component centeredOn) {
		// Paths are built by plain concatenation, so "/data/" with entry "user/a.txt" gives
		// "/data/user/a.txt".
		if (targetDir == null) {
			showInstallError("Error: " + product + "install directory was null!", centeredOn);
			return;
		}
		URL jarUrl = getClass().getResource(jarPath);
		boolean foundIt = (jarUrl != null);
		// A missing resource ends the install silently, with no dialog.
		if (!foundIt) return;
		try {
			URLConnection conn = jarUrl.openConnection();
			JarFile jar = null;
			// Only a JarURLConnection gives a JarFile; a resource from a plain directory returns
			// here without copying anything.
			if (conn instanceof JarURLConnection) {
				jar = ((JarURLConnection) conn).getJarFile();
			} else { 
				return;
			}
			// Any failing entry returns at once, so finishInstall is then skipped.
			for (Enumeration entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry nextItem = (JarEntry) entries.nextElement();
				String name = nextItem.getName();
				boolean matches = matchesAnyPrefix(name,prefixes);
				if (matches) {
					if (nextItem.isDirectory()) {
						if (!createDirectoryEntry(targetDir,nextItem,centeredOn)) return;
					} else {
						if (!copyEntry(targetDir,jar,nextItem,centeredOn)) return;
					}
				}
			}	
			finishInstall(pendingUpdates);
		} catch (IOException e) {
			showInstallError("In attempting to read from the jar file '" + jarUrl + "'<P> we got the IOException: " + e.getMessage(), centeredOn);
			return;
		}
	}
	
	
	private boolean matchesAnyPrefix(String name, List prefixes) {
		for (Iterator iter = prefixes.iterator(); iter.hasNext();) {
			String nextPrefix = (String) iter.next();
			// A plain startsWith test, so prefix "user" also matches "username/x.txt".
			if (name.startsWith(nextPrefix)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Hook for installing the newer copies of data files recorded in the
	 * given map of files to jar entries; currently does nothing.
	 * 
	 * @param updates
	 */
	private void finishInstall(Map updates) {
		if (updates.isEmpty()) return;
	}
	
	
	private boolean copyEntry(String targetDir, JarFile jar, JarEntry item, Component centeredOn) {
		String name = item.getName();
		String fullName = targetDir + name;
		File f = new File(fullName);
		if (f.exists()) {
			if (!f.isFile()) {
				showInstallError("Tried to create the file '" + fullName + "' but this is an existing directory!", centeredOn);
				return false;
			} 
			// Entry time 1000 with file time 1000 or later skips the copy; an older file is
			// recorded and overwritten below.
			if (item.getTime() <= f.lastModified()) {
				return true;
			} else {
				pendingUpdates.put(f,item);
			}
		} else {
			// For a new file, its parent directories are created before the output stream opens.
			File parentDir = new File(f.getParent());
			ensureDirectory(parentDir.getPath(),centeredOn);
		}
		byte[] data = new byte[2048];
		BufferedInputStream bis = null;
		FileOutputStream bos = null;
		try { 
			bis = new BufferedInputStream(jar.getInputStream(item));
			bos = new FileOutputStream(f);
			int bytesRead = 0;
			while ((bytesRead = bis.read(data)) > 0) {
				bos.write(data,0,bytesRead);
			}
			// Streams are closed before the time is set; the second close in finally is then
			// harmless.
			bos.close();
			bis.close();
			// Stamping the jar entry's time means the check above skips this file next run; a
			// failure is only logged.
			if (!f.setLastModified(item.getTime())) {
				MiscUtils.log("FAILED to set last modified time for " + name);
			}
		} catch (IOException e) {
			showInstallError("In attempting to read from the jar file or write the file '" + f + "'<P> we got the IOException: " + e.getMessage(), centeredOn);
			return false;
		} finally {
			try {
				if (bos != null) bos.close();
				if (bis != null) bis.close();
			} catch (IOException e) {
			}
		}
		return true;
	}


	private boolean createDirectoryEntry(String targetDir, JarEntry item, Component centeredOn) {
		String name = item.getName();
		// Jar entry names use '/', turned here into the platform separator.
		String fullName = name.replace("/",File.separator);
		fullName = targetDir + fullName;
		return ensureDirectory(fullName,centeredOn);
	}


	/**
	 * Ensure that the given directory exists.
	 */
	private boolean ensureDirectory(String fullName, Component centeredOn) {
		File f = new File(fullName);
		// mkdirs also creates missing parents; an existing regular file at that path is an error.
		if (f.isFile()) {
			showInstallError("Tried to create the directory '" + fullName + "' but this is an existing file!", centeredOn);
			return false;
		} else if (!f.isDirectory()) {
			boolean created = f.mkdirs();
			if (!created) {
				showInstallError("We couldn't create the directory '" + fullName + "' for placing user data!", centeredOn);
			}
			return created;
		}
		return true;
	}


	private void showInstallError(String msg, Component centeredOn) {
		MiscGUI.presentMessageDialog(null,"DocMiner Plugin: User Data Install Error","<HTML>" + msg + "<P>Skipping installation of data files (this plugin may not function).",centeredOn);		
	}


}
