/*
 * Runs an incremental backup of the configured local files and folders to a WebDAV server on a
 * background SwingWorker thread. doInBackground connects, asking the user again for credentials
 * until the connection works or the user cancels. It then reads the remote listing and scans the
 * local sources, sorting files into new, changed or unchanged by remote path and a 10-character
 * MD5 prefix. If the remote free space covers the new bytes, it removes remote entries whose local
 * root still exists, times three test uploads to seed a remaining-time estimate, and passes the
 * collected tree to DirectoryModel.upploadAllFiles, which reports each finished file back through
 * addToProgress. Progress, status and timing reach the UI as property-change events, and the stop
 * flag is polled by the scanning, deleting and timing steps.
 */
package com.sylalia.mydiskbackup;

import com.sylalia.mydiskbackup.ui.BackupDone;
import com.sylalia.mydiskbackup.ui.GetUserAndPass;
import com.sylalia.mydiskbackup.ui.MyDiskBackupUI;
import com.sylalia.mydiskbackup.ui.NotEnoughSpace;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.jdesktop.swingworker.SwingWorker;

public class IncrementalCopy extends SwingWorker<Void, Void> {

	private MyDiskBackupUI mdBackupUI;
	WebDavSupport webDav = null;
	DirectoryModel myDiskContent = null;
	private String serverUrl;
	private String username;
	private String password;
	/**
	 * Free bytes on the server as reported by the content parser; the scan stops adding entries
	 * once extraSize grows past it.
	 */
	private long availableSpace = 0;
	/**
	 * Bytes reported as uploaded so far through addToProgress, subtracted from totalSize to get
	 * the bytes still left.
	 */
	private long copiedSize = 0;
	/**
	 * Bytes of new or changed files that will be uploaded; drives the time estimates.
	 */
	private long totalSize = 0;
	/**
	 * Bytes of files with no remote copy at all, i.e. the extra server space the backup needs;
	 * changed files are not counted because they replace an existing copy.
	 */
	private long extraSize = 0;
	static int numberOfFiles = 0;
	static int numberOfFilesToCopy;
	static int numberOfCopiedFiles;
	private long startTime;
	private long lastFileUpploadStart = 0;
	/**
	 * Paired samples for the least-squares fit: upload time in ms here and size in bytes in
	 * uploadLengths at the same index, seeded by the test uploads and then one pair per uploaded
	 * file.
	 */
	Vector<Long> uploadTimes = new Vector<Long>();
	Vector<Long> uploadLengths = new Vector<Long>();
	/**
	 * Tree of local absolute paths, with forward slashes, that must be created or uploaded.
	 */
	private DirectoryModel newOrChangedFiles;
	public boolean stop = false;
	private String myDiskPath;
	private boolean minimizedMode;

	private IncrementalCopy(){}

	public IncrementalCopy(MyDiskBackupUI mdBackup, boolean minimizedProgress) {

		mdBackupUI = mdBackup;
		webDav = new WebDavSupport();
		serverUrl = System.getProperty("mydisk.url", "https://mydisk.se/") + mdBackup.workspace.username + "/";
		username = mdBackup.workspace.username;
		password = mdBackup.workspace.password;
		minimizedMode = minimizedProgress;
	}


	@Override
	public Void doInBackground() {

		Report report = new Report();
		boolean succeded = false;
		boolean interuptedByUser = false;
		boolean triedToDoBackup = false;

		setProgressVisible(true);
		numberOfCopiedFiles = 0;
		setStatusText("Connecting to myDisk");


		succeded = webDav.connectToWebDav(serverUrl, username, password);
		// A cancelled dialog ends the loop with succeded false, so no backup is attempted; the
		// credentials are read back from the workspace, where the dialog stores them.
		while (!succeded && !interuptedByUser){
			GetUserAndPass getUserAndPass = new GetUserAndPass(mdBackupUI);
			getUserAndPass.showUnableToConnect();
			getUserAndPass.setUserAndPass(username, password);
			interuptedByUser = getUserAndPass.waitUntilDone();
			username = mdBackupUI.workspace.username;
			password = mdBackupUI.workspace.password;
			succeded = webDav.connectToWebDav(serverUrl, username, password);
		}

		//Start backup
		if (succeded){
			myDiskPath = "/" + mdBackupUI.workspace.username + "/backup/";
			MyDiskContentParser parser = new MyDiskContentParser();
			myDiskContent = parser.uppdate(username, password);
			availableSpace = parser.availableSpace;
			System.out.println("Availabel space on mydisk: " + parser.availableSpace);
			setStatusText("Calculating size...");

			newOrChangedFiles = new DirectoryModel("root", null);
			uppdateTotalSize();
			System.out.println("Total size: " + totalSize);
			System.out.println("Extra size: " + extraSize);
			// Only bytes of files missing remotely are compared, because changed files overwrite
			// space already in use.
			if (availableSpace < extraSize){
				new NotEnoughSpace(mdBackupUI).waitForResponse();
			}
			else {
				// Remote deletions run before the timing uploads and the copy, and only after the
				// space check has passed.
				deleteDeletedFiles();
				calculateUpploadSpeed();
				setStatusText("Backup copy started");
				startTime = System.currentTimeMillis();
				succeded = doCopy(report);
				triedToDoBackup = true;
			}
		}
		setProgressVisible(false);
		// The summary dialog appears only for a run that reached the copy, was not stopped and was
		// not started minimized.
		if (!stop && triedToDoBackup && !minimizedMode){
			new BackupDone(succeded, mdBackupUI);
		}
		mdBackupUI.saveWorkspace();
		webDav.disconnectFromWebDav();
		System.out.println("Backup done!");
		System.out.println("numberOfCopiedFiles = " + numberOfCopiedFiles);
		// A hidden main window means no user session is waiting, so the process ends here after
		// the workspace is saved.
		if (!mdBackupUI.isVisible())
			System.exit(0);

		return null;

	}

	private void deleteDeletedFiles() {

		Vector<String> deletedFiles = new Vector<String>();
		deletedFiles = myDiskContent.getDeletedFiles(deletedFiles);
		System.out.println("Number of deleted files = " + deletedFiles.size());
		// Walks the list from its last entry to its first, stopping early if stop is set; the
		// user's remote root is never removed.
		for (int i=deletedFiles.size()-1; i>=0 && !stop; i--){
			if (!deletedFiles.get(i).equals("/" + mdBackupUI.workspace.username + "/")){ //Avoid deleting the user root.
				// A remote entry is deleted only while its local root (drive or top folder)
				// exists, so files from an unmounted source are kept on the server.
				if (isRootPathAvailable(deletedFiles.get(i))){
					myDiskContent.deleteFileOrDirectory(deletedFiles.get(i));
					webDav.removeFileOrDir(deletedFiles.get(i));
				}
			}
		}
	}

	private void calculateUpploadSpeed() {
		int kB100 = 1024*100;
		int kB10 = 1024*10;
		int kB1 = 1024;

		// The three test uploads run only for backups over 500000 bytes; smaller runs start with
		// no estimate.
		if (totalSize > 500000 && !stop){
			setStatusText("Calculating remaining time...");
			validateTestFile100KB();
			validateTestFile10KB();
			validateTestFile1KB();

			lastFileUpploadStart = System.currentTimeMillis();
			webDav.upploadFile(new File("100KB.bin"), serverUrl + "backup/");
			uploadLengths.add(new Long(kB100));
			uploadTimes.add(new Long(System.currentTimeMillis() - lastFileUpploadStart));

			lastFileUpploadStart = System.currentTimeMillis();
			webDav.upploadFile(new File("10KB.bin"), serverUrl + "backup/");
			uploadLengths.add(new Long(kB10));
			uploadTimes.add(new Long(System.currentTimeMillis() - lastFileUpploadStart));

			lastFileUpploadStart = System.currentTimeMillis();
			webDav.upploadFile(new File("1KB.bin"), serverUrl + "backup/");
			uploadLengths.add(new Long(kB1));
			uploadTimes.add(new Long(System.currentTimeMillis() - lastFileUpploadStart));

			// With a fitted k of 0.01 ms per byte and m of 50 ms per file, 2,000,000 bytes in 30
			// files give 20000 + 1500 = 21500 ms.
			setInitialTimeLeft(Math.round(LeastSquare.getK(uploadLengths, uploadTimes)*totalSize 
					+ numberOfFilesToCopy*LeastSquare.getM(uploadLengths, uploadTimes))); // t = k*size + files*m

			webDav.removeFile(serverUrl + "backup/", "1KB.bin");
			webDav.removeFile(serverUrl + "backup/", "10KB.bin");
			webDav.removeFile(serverUrl + "backup/", "100KB.bin");
		}
		// Restarts the per-file timer so the first real upload is timed from here rather than from
		// the test uploads.
		lastFileUpploadStart = System.currentTimeMillis();

	}

	public boolean doCopy(Report report) {

		boolean success = true;

		//Do Copy and make folders if necesary
		System.out.println("trace, doCopyNew");
		success = newOrChangedFiles.upploadAllFiles(webDav, myDiskContent, myDiskPath, report, this);

		return success;
	}

	private void uppdateTotalSize() {

		numberOfFiles = 0;
		totalSize = 0;
		extraSize = 0;
		numberOfFilesToCopy = 0;

		long t1 = System.currentTimeMillis();
		for (int index=0; index<mdBackupUI.workspace.fromURLs.size(); index++){
			// Empty source entries are skipped; sources that are neither an existing directory nor
			// an existing file add nothing.
			if (mdBackupUI.workspace.fromURLs.get(index).length() > 0){
				if (stop)
					break;

				File rootFile = new File(mdBackupUI.workspace.fromURLs.get(index));

				if (rootFile.exists()){
					if (rootFile.isDirectory())	{
						// The remote path mirrors the local one under myDiskPath, e.g. "C:\Data"
						// becomes myDiskPath + "C/Data/".
						addFolderToTotalSize(rootFile, myDiskPath + cleanPath(rootFile.getPath()) + "/");
					}
					else if (rootFile.isFile()){
						addFileToTotalSize(rootFile, myDiskPath + cleanPath(rootFile.getPath()));
					}
				}
			}
		}

		System.out.println("Calculate size took " + (System.currentTimeMillis() - t1) + " ms.");
	}

	private void addFileToTotalSize(File file, String path){

		// Once the new bytes exceed the free space, later files are no longer counted.
		if (!stop && extraSize <= availableSpace){
			if (!myDiskContent.doFileExists(path)){
				newOrChangedFiles.addFile(replaceAllBackSlash(file.getAbsolutePath()));
			}
			numberOfFiles++;
			boolean addToSize = true;
			boolean addToExtraSize = true;

			// A file already on the server costs no extra space; it is re-uploaded only if its
			// stored hash differs from the local 10-character MD5 prefix.
			if (myDiskContent.doFileExists(path)){
				addToExtraSize = false;
				if (myDiskContent.doFileExists(path, getStrippedHash(file)))
					addToSize = false;
			}

			if (addToExtraSize)
				extraSize = extraSize + file.length();

			if (addToSize){
				newOrChangedFiles.addFile(replaceAllBackSlash(file.getAbsolutePath()));
				totalSize = totalSize + file.length();
				numberOfFilesToCopy++;
			}
		}
	}

	private void addFolderToTotalSize(File directory, String path)	{

		if (!myDiskContent.doDirExists(path)){
			newOrChangedFiles.mkdirs(replaceAllBackSlash(directory.getAbsolutePath()));
		}

		File[] filesNFolders = directory.listFiles();
		if (filesNFolders == null) // unreadable directory
			return;

		// The loop ends as soon as stop is set or the new bytes exceed the free space, leaving the
		// totals partial; hidden entries are skipped.
		for (int i=0; i<filesNFolders.length && (!stop && extraSize <= availableSpace); i++){
			if (!filesNFolders[i].isHidden()){
				if (filesNFolders[i].isDirectory()){
					myDiskContent.setDirectoryStillInSource(path + filesNFolders[i].getName());
					addFolderToTotalSize(filesNFolders[i], path + filesNFolders[i].getName() + "/");
				}
				else{
					numberOfFiles++;
					boolean addToSize = true;
					boolean addToExtraSize = true;
					if (myDiskContent.doFileExists(path + filesNFolders[i].getName())){
						addToExtraSize = false;
						// Same test as in addFileToTotalSize: same path and same hash prefix means
						// the file is unchanged and is left out of the upload tree.
						if (myDiskContent.doFileExists(path + filesNFolders[i].getName(), getStrippedHash(filesNFolders[i]))){
							addToSize = false;
						}
					}
					if (addToExtraSize)
						extraSize = extraSize + filesNFolders[i].length();

					if (addToSize){
						newOrChangedFiles.addFile(replaceAllBackSlash(filesNFolders[i].getAbsolutePath()));
						totalSize = totalSize + filesNFolders[i].length();
						numberOfFilesToCopy++;
					}
				}
			}
		}

	}

	public void stop(){
		stop = true;
	}

	public String getHash(File file){
		try{
			return MD5.asHex(MD5.getHash(file));
		}catch (IOException ioe){}
		return "";
	}

	/**
	 * Only the first 10 hex characters of the MD5 are compared with the remote record; a read
	 * failure yields "", which is passed on as the hash.
	 */
	public String getStrippedHash(File file){
		try{
			String md5 = MD5.asHex(MD5.getHash(file));
			return md5.substring(0, 10);
		}catch (IOException ioe){
		}
		return "";
	}

	/**
	 * Needs a non-empty path, since the first character is read unchecked.
	 */
	private String cleanPath(String path){

		String returnPath = "";

		int i = 0;
		// Drops one leading "/", every ':' and maps both slash kinds to "/": "C:\Users\a" gives
		// "C/Users/a" and "/home/a" gives "home/a".
		if ((path.charAt(0) == '/')) //rotsökväg
			i++;
		for (i=i; i<path.length(); i++){
			if ((path.charAt(i) == ':')){
				// drive letter colons are dropped
			}
			else if (path.charAt(i) == '/' || path.charAt(i) == '\\'){ // alla ord slutar på foldernames i mydisk
				returnPath = returnPath.concat("/");
			}
			else
				returnPath = returnPath.concat(path.substring(i, i+1));
		}
		return returnPath;
	}

	/**
	 * Recovers the local root from a remote path: the first segment after myDiskPath becomes "X:"
	 * on Windows or "/X/" on Mac OS X and other systems with "/" paths; the rest test the
	 * whole remote path as a local file.
	 */
	private boolean isRootPathAvailable(String path){

		// Windows: "/u/backup/C/Users/a.txt" with myDiskPath "/u/backup/" tests "C:"; on "/"
		// systems "/u/backup/home/a" tests "/home/". The path must start with myDiskPath.
		path = replaceAllBackSlash(path);

		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("windows")){
			path = path.substring(myDiskPath.length());
			// An entry with no "/" after the first segment has no local root.
			if (path.indexOf('/') < 0)
				return false;
			path = path.substring(0, path.indexOf('/'));
			path = path.concat(":");
		}
		else if (os.equals("mac os x") || File.separatorChar == '/'){
			path = path.substring(myDiskPath.length());
			if (path.indexOf('/') < 0)
				return false;
			path = path.substring(0, path.indexOf('/'));
			path = path.concat("/");
			path = "/".concat(path);
		}

		File rootDirectory  = new File(path);
		return rootDirectory.exists();

	}

	private String replaceAllBackSlash(String path){

		char[] charPath = path.toCharArray();
		for (int i=0; i<charPath.length; i++){

			if (charPath[i] == '\\')
				charPath[i] = '/';
		}
		return new String(charPath);
	}

	public void addToProgress(long size){
		numberOfCopiedFiles++;
		uploadLengths.add(size);
		uploadTimes.add(new Long(System.currentTimeMillis() - lastFileUpploadStart));
		// Keeps at most 3000 samples by dropping the oldest pair, so the fit follows recent upload
		// speed.
		if (uploadLengths.size() > 3000){
			uploadLengths.remove(0);
			uploadTimes.remove(0);
		}
		lastFileUpploadStart = System.currentTimeMillis();
		setFilesLeft();

		copiedSize += size;
		long currentTime = System.currentTimeMillis();
		long usedTime = currentTime - startTime;
		// Remaining time = k * bytes left + m * files left; e.g. k 0.01, 1,000,000 bytes and 20
		// files left with m 50 give 10000 + 1000 = 11000 ms.
		Long timeLeft = new Long(Math.round(
				LeastSquare.getK(uploadLengths, uploadTimes)*(totalSize - copiedSize) +
				(numberOfFilesToCopy - numberOfCopiedFiles )*LeastSquare.getM(uploadLengths, uploadTimes)));
		//		 y = k*x + m ==> t = k*sizeLeft + m

		setTimeLeft(timeLeft);
		// Total time is the elapsed time since the copy started plus the current estimate.
		setTotalTime(new Double(usedTime + timeLeft.longValue()));

	}


	public void setInitialTimeLeft(long timeLeft){
		setProgressValue(1);
		setTimeLeft(timeLeft);
		setTotalTime(new Double(timeLeft));
	}

	private void setProgressValue(int progress){
		firePropertyChange("progress",0, progress);
	}

	private void setStatusText(String message) {
		firePropertyChange("message",
				0, message);
	}

	private void setFilesLeft(){
		setStatusText(Integer.toString(numberOfCopiedFiles) +
				" of " + numberOfFilesToCopy + " files done.");
		// When the counts meet, the time display switches to a waiting message instead of a
		// number.
		if (numberOfFilesToCopy == numberOfCopiedFiles)
			setTimeLeft("Doing final tasks, please wait.");
	}

	private void setTimeLeft(String timeLeft){
		firePropertyChange("timeLeft",0, timeLeft);
	}

	private void setTimeLeft(Long timeLeft){
		firePropertyChange("timeLeft",0, timeLeft);
	}


	private void setTotalTime(Double totalTime){
		firePropertyChange("totalTime",0, totalTime);
	}

	private void setProgressVisible(boolean value){
		firePropertyChange("setVisible",0, new Boolean(value));
	}

	//1KB.bin
	public void validateTestFile1KB(){
		File oneKB = new File("1KB.bin");
		// A missing file has length 0, so it is recreated like any file whose length is 50 or more
		// bytes away from 1024.
		if (Math.abs(oneKB.length() - 1024) >= 50){ //if not exists or damaged file
			FileOutputStream utFil = null;
			byte[] b = new byte[1];
			b[0] = 'r';

			try {
				utFil = new FileOutputStream("1KB.bin");
				for (int i=0; i<1024; i++){
					utFil.write(b);
				}
			} catch (IOException ioe) {
				System.out.println("IOEception in IncremetalCopy.validateTestFile()");
			}
			finally{
				try {
					if (utFil != null) utFil.close();
				} catch (IOException ioe) {
					System.out.println("IOEception in IncremetalCopy.validateTestFile()");
				}
			}
		}
	}

	//10KB.bin
	public void validateTestFile10KB(){
		File tenKB = new File("10KB.bin");
		if (Math.abs(tenKB.length() - 10240) >= 50){ //if not exists or damaged file
			FileOutputStream utFil = null;
			byte[] b = new byte[10];
			b[0] = 'r';
			b[1] = 'r';
			b[2] = 'r';
			b[3] = 'r';
			b[4] = 'r';
			b[5] = 'r';
			b[6] = 'r';
			b[7] = 'r';
			b[8] = 'r';
			b[9] = 'r';

			try {
				utFil = new FileOutputStream("10KB.bin");
				// 1024 writes of 10 bytes give 10240 bytes.
				for (int i=0; i<1024; i++){
					utFil.write(b);
				}
			} catch (IOException ioe) {
				System.out.println("IOEception in IncremetalCopy.validateTestFile()");
			}
			finally{
				try {
					if (utFil != null) utFil.close();
				} catch (IOException ioe) {
					System.out.println("IOEception in IncremetalCopy.validateTestFile()");
				}
			}
		}
	}

	//100KB.bin
	public void validateTestFile100KB(){
		File hundredKB = new File("100KB.bin");
		if (Math.abs(hundredKB.length() - 102400) >= 50){ //if not exists or damaged file
			FileOutputStream utFil = null;
			byte[] b = new byte[10];
			b[0] = 'r';
			b[1] = 'r';
			b[2] = 'r';
			b[3] = 'r';
			b[4] = 'r';
			b[5] = 'r';
			b[6] = 'r';
			b[7] = 'r';
			b[8] = 'r';
			b[9] = 'r';

			try {
				utFil = new FileOutputStream("100KB.bin");
				// 10240 writes of 10 bytes give 102400 bytes.
				for (int i=0; i<1024*10; i++){
					utFil.write(b);
				}
			} catch (IOException ioe) {
				System.out.println("IOEception in IncremetalCopy.validateTestFile()");
			}
			finally{
				try {
					if (utFil != null) utFil.close();
				} catch (IOException ioe) {
					System.out.println("IOEception in IncremetalCopy.validateTestFile()");
				}
			}
		}
	}

	/**
	 * Prints a sample remote path and runs the root check on it; the result is not printed.
	 */
	public static void main( String[] arg ) {

		IncrementalCopy incCopy = new IncrementalCopy();
		incCopy.myDiskPath = "/exampleuser/simpleBackup/backupedFiles/";
		System.out.println(incCopy.myDiskPath + "Users/sampleuser/hej.txt");
		incCopy.isRootPathAvailable(incCopy.myDiskPath + "Users/sampleuser/hej.txt");
	}

}
