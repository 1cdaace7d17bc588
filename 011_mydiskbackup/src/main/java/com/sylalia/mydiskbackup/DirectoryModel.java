package com.sylalia.mydiskbackup;

import java.io.File;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tree node for one directory. The root is the node with a null parent, and several methods also
 * treat the name "root" specially. Child names are unique within a node because mkdir reuses an
 * existing entry.
 */
class DirectoryModel implements Serializable {

	public DirectoryModel (String name, DirectoryModel parent) {
		this.name = name;
		this.parent = parent;
		this.files = new Vector<FileModel>();
		this.directories = new Vector<DirectoryModel>();
	}
	
	/**
	 * Gets the full path if the directory
	 */
	public String getPath() {
		if (parent != null) {
			return parent.getPath() + name + "/"; 
		}
		else {
			return "/";
		}
	}
	
	/**
	 * Marks all files in this and all subdirecotires as not found 
	 */
	public void resetStillInSource() {
		this.directoryStillInSource = false;
		for (int i = 0; i < files.size(); i++) {
			files.get(i).stillInSource = false;
		}
		for (int i = 0; i < directories.size(); i++) {
			directories.get(i).resetStillInSource();
		}
	}

	/**
	 * A directory not marked still in source is reported as one path ending in "/", and its files
	 * and subdirectories are not listed. The root is always searched into, whatever its flag.
	 */
	public Vector<String> getDeletedFiles(Vector<String> deletedFiles) {
		if (directoryStillInSource || name.equals("root")) {
			for (int i = 0; i < files.size(); i++) {
				if (!files.get(i).stillInSource) {
					deletedFiles.add(files.get(i).getPath());
				}
			}
			
			for (int i = 0; i < directories.size(); i++) {
				deletedFiles = directories.get(i).getDeletedFiles(deletedFiles);
			}
		}
		else {
			// getPath ends with "/", so this entry shows it is a whole directory and not a file.
			deletedFiles.add(getPath());
		}
		return deletedFiles;
	}
	
	/**
	 * Adds a file at the given path, creating missing directories.
	 */
	public void addFile(String fileNameWithPath) {
		//remove front /
		if (fileNameWithPath.charAt(0) == '/') {
			fileNameWithPath = fileNameWithPath.substring(1);
		}
		//remove end /
		String temp = fileNameWithPath.substring(fileNameWithPath.length() -1);
		if (temp.equals("/")) {
			fileNameWithPath = fileNameWithPath.substring(0,fileNameWithPath.length() -1);
		}
		StringTokenizer st = new StringTokenizer(fileNameWithPath, "/");
		//check if there is something to do.
		if (st.countTokens() == 0) {
			return;
		}
		//if there is only the file name then it is a file.
		else if (st.countTokens() == 1) {
			boolean good = false;
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).fileName.equals(fileNameWithPath)) {
					// An entry with the same name is replaced, so the old still-in-source flag is
					// lost and the new one starts false.
					files.set(i, new FileModel(fileNameWithPath, "", this));
					good = true;
				}
			}
			if (!good) {
				files.add(new FileModel(fileNameWithPath,"",this));
			}
		}
		else {
			String firstToken = st.nextToken();
			int index = mkdir(firstToken);
			// Recurses with the text after the first '/' and an empty checksum.
			directories.get(index).addFile(fileNameWithPath.substring(fileNameWithPath.indexOf('/')+1), "");
		}
	}
	
	/**
	 * Adds a file with its md5 checksum at the given path, creating missing directories.
	 */
	public void addFile(String fileNameWithPath, String md5Hex) {
		//remove front /
		if (fileNameWithPath.charAt(0) == '/') {
			fileNameWithPath = fileNameWithPath.substring(1);
		}
		//remove end /
		String temp = fileNameWithPath.substring(fileNameWithPath.length() -1);
		if (temp.equals("/")) {
			fileNameWithPath = fileNameWithPath.substring(0,fileNameWithPath.length() -1);
		}
		StringTokenizer st = new StringTokenizer(fileNameWithPath, "/");
		//check if there is something to do.
		if (st.countTokens() == 0) {
			return;
		}
		//if there is only the file name then it is a file.
		else if (st.countTokens() == 1) {
			boolean good = false;
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).fileName.equals(fileNameWithPath)) {
					files.set(i, new FileModel(fileNameWithPath, md5Hex, this));
					good = true;
				}
			}
			if (!good) {
				files.add(new FileModel(fileNameWithPath,md5Hex,this));
			}
		}
		else {
			String firstToken = st.nextToken();
			int index = mkdir(firstToken);
			directories.get(index).addFile(fileNameWithPath.substring(fileNameWithPath.indexOf('/')+1), md5Hex);
		}
	}
	
	/**
	 * Returns the index of the existing child with this name, or appends a new child and returns
	 * its index, so no duplicate names are created.
	 */
	public int mkdir(String directory) {
		for (int i = 0; i < directories.size(); i++) {
			if (directories.get(i).name.equals(directory)) {
				return i;
			}
		}
		directories.add(new DirectoryModel(directory, this));
	    return directories.size()-1;
	}
	
	/**
	 * Creates every directory in the path. A single name creates only a directory and never a file
	 * entry.
	 */
	public void mkdirs(String fileNameWithPath) {
		//remove front /
		if (fileNameWithPath.charAt(0) == '/') {
			fileNameWithPath = fileNameWithPath.substring(1);
		}
		//remove end /
		String temp = fileNameWithPath.substring(fileNameWithPath.length() -1);
		if (temp.equals("/")) {
			fileNameWithPath = fileNameWithPath.substring(0,fileNameWithPath.length() -1);
		}
		StringTokenizer st = new StringTokenizer(fileNameWithPath, "/");
		//check if there is something to do.
		if (st.countTokens() == 0) {
			return;
		}
		//if there is only a name then it is a dir.
		else if (st.countTokens() == 1) {
			mkdir(st.nextToken());
		}
		else {
			String firstToken = st.nextToken();
			int index = mkdir(firstToken);
			directories.get(index).mkdirs(
					fileNameWithPath.substring(fileNameWithPath.indexOf('/')+1));
		}
	}

	
	/**
	 * Checks whether the file exists or not in this file system.
	 * @return true if it exitsts
	 */
	public boolean doFileExists(String fileNameWithPath) {
		//remove front /
		if (fileNameWithPath.charAt(0) == '/') {
			fileNameWithPath = fileNameWithPath.substring(1);
		}
		//remove end /
		String temp = fileNameWithPath.substring(fileNameWithPath.length() -1);
		if (temp.equals("/")) {
			fileNameWithPath = fileNameWithPath.substring(0,fileNameWithPath.length() -1);
		}

		StringTokenizer st = new StringTokenizer(fileNameWithPath, "/");
		//check if there is something to do.
		if (st.countTokens() == 0) {
			return false;
		}
		//if there is only a name then it is the file to check
		else if (st.countTokens() == 1) {
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).fileName.equals(fileNameWithPath)) {
					return true;
				}
			}
			return false;
		}
		else {
			String firstToken = st.nextToken();
			if (doDirExists(firstToken)) {
				return directories.get(getDirectoryIndex(firstToken)).doFileExists(fileNameWithPath.substring(fileNameWithPath.indexOf('/')+1));
			}
			else {
				return false;
			}
		}	
	}
	
	/**
	 * Checks whether the file exists with the given checksum in this file system
	 * and marks it as still in source.
	 * @return true if it exitsts
	 */
	public boolean doFileExists(String fileNameWithPath, String md5Hex) {
		directoryStillInSource = true;
		//remove front /
		if (fileNameWithPath.charAt(0) == '/') {
			fileNameWithPath = fileNameWithPath.substring(1);
		}
		//remove end /
		String temp = fileNameWithPath.substring(fileNameWithPath.length() -1);
		if (temp.equals("/")) {
			fileNameWithPath = fileNameWithPath.substring(0,fileNameWithPath.length() -1);
		}
		
		StringTokenizer st = new StringTokenizer(fileNameWithPath, "/");
		//check if there is something to do.
		if (st.countTokens() == 0) {
			return false;
		}
		//if there is only a name then it is the file to check
		else if (st.countTokens() == 1) {
			for (int i = 0; i < files.size(); i++) {
				// A file matches only when both the name and the checksum are equal. A changed
				// file returns false and stays unmarked.
				if (files.get(i).fileName.equals(fileNameWithPath) && 
						files.get(i).md5Hex.equals(md5Hex)) {
					files.get(i).stillInSource = true;
					return true;
				}
			}
			return false;
		}
		else {
			String firstToken = st.nextToken();
			if (doDirExists(firstToken)) {
				// getDirectoryIndex cannot return -1 here because doDirExists has just confirmed
				// the child exists.
				return directories.get(getDirectoryIndex(firstToken)).doFileExists(fileNameWithPath.substring(fileNameWithPath.indexOf('/')+1), md5Hex);
			}
			else {
				return false;
			}
		}	
	}
	
	/**
	 * A path with several parts is resolved one level at a time from this node.
	 */
	public boolean doDirExists(String directoryName) {
		
		//remove front /
		if (directoryName.charAt(0) == '/') {
			directoryName = directoryName.substring(1);
		}
		//remove end /
		String temp = directoryName.substring(directoryName.length() -1);
		if (temp.equals("/")) {
			directoryName = directoryName.substring(0,directoryName.length() -1);
		}
		
		StringTokenizer st = new StringTokenizer(directoryName, "/");
		//check if there is something to do.
		if (st.countTokens() == 0) {
			return false;
		}
		//if there is only a name then it is the dir to check
		else if (st.countTokens() == 1) {
			for (int i = 0; i < directories.size(); i++) {
				if (directories.get(i).name.equals(directoryName)) {
					return true;
				}
			}
			return false;
		}
		else {
			String firstToken = st.nextToken();
			if (doDirExists(firstToken)) {
				return directories.get(getDirectoryIndex(firstToken)).doDirExists(directoryName.substring(directoryName.indexOf('/')+1));
			}
		}	
		return false;
	}
	
	/**
	 * Returns -1 when there is no child with this name. Callers check doDirExists first.
	 */
	public int getDirectoryIndex(String directoryName) {
		for (int i = 0; i < directories.size(); i++) {
			if (directories.get(i).name.equals(directoryName)) {
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Directories are searched before files, so if a file and a directory share a name, the
	 * directory is removed. Nothing happens when the path does not exist.
	 */
	public void deleteFileOrDirectory(String fileOrDirectoryName) {
		
		//remove front /
		if (fileOrDirectoryName.charAt(0) == '/') {
			fileOrDirectoryName = fileOrDirectoryName.substring(1);
		}
		//remove end /
		String temp = fileOrDirectoryName.substring(fileOrDirectoryName.length() -1);
		if (temp.equals("/")) {
			fileOrDirectoryName = fileOrDirectoryName.substring(0,fileOrDirectoryName.length() -1);
		}
		
		StringTokenizer st = new StringTokenizer(fileOrDirectoryName, "/");
		//check if there is something to do.
		if (st.countTokens() == 0) {
			return;
		}
		//if there is only a name then it is the entry to delete
		else if (st.countTokens() == 1) {
			for (int i = 0; i < directories.size(); i++) {
				if (directories.get(i).name.equals(fileOrDirectoryName)) {
					directories.remove(i);
					return;
				}
			}
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).fileName.equals(fileOrDirectoryName)) {
					files.remove(i);
					return;
				}
			}
		}
		else {
			String firstToken = st.nextToken();
			if (doDirExists(firstToken)) {
				directories.get(getDirectoryIndex(firstToken)).deleteFileOrDirectory(fileOrDirectoryName.substring(fileOrDirectoryName.indexOf('/')+1));
			}
		}	
	}
	
	/**
	 * Marks this node and every directory along the path, including the last one.
	 */
	public void setDirectoryStillInSource(String directoryName) {
		directoryStillInSource = true;
		//remove front /
		if (directoryName.charAt(0) == '/') {
			directoryName = directoryName.substring(1);
		}
		//remove end /
		String temp = directoryName.substring(directoryName.length() -1);
		if (temp.equals("/")) {
			directoryName = directoryName.substring(0,directoryName.length() -1);
		}
		
		StringTokenizer st = new StringTokenizer(directoryName, "/");
		//check if there is something to do.
		if (st.countTokens() == 0) {
			return;
		}
		//if there is only a name then it is the dir to check
		else if (st.countTokens() == 1) {
			for (int i = 0; i < directories.size(); i++) {
				if (directories.get(i).name.equals(directoryName)) {
					directories.get(i).directoryStillInSource = true;
					return;
				}
			}
		}
		else {
			String firstToken = st.nextToken();
			if (doDirExists(firstToken)) {
				directories.get(getDirectoryIndex(firstToken)).
					setDirectoryStillInSource(directoryName.substring(directoryName.indexOf('/')+1));
			}
		}	
	}

	/**
	 * This class is used to describe a file inside a directory model.
	 */
	private class FileModel implements Serializable {
		/**
		 * Fixed id so stored trees stay readable after this class is recompiled.
		 */
		static final long serialVersionUID = 24163264L;

		public FileModel (String fileName, String md5Hex, DirectoryModel parent) {
			this.fileName = fileName;
			this.md5Hex = md5Hex;
			this.parent = parent;
		}
		
		public String getPath() {
			return parent.getPath() + fileName;
		}
		
		public String fileName;
		public String md5Hex;
		public boolean stillInSource;
		public DirectoryModel parent;
	}
	
	public String name;
	public DirectoryModel parent;
	Vector<FileModel> files;
	Vector<DirectoryModel> directories;
	public boolean directoryStillInSource;
	
    /**
     * Fixed id so stored trees stay readable after this class is recompiled.
     */
    static final long serialVersionUID = 12481632;
    
    /**
     * Builds a small directory structure and prints it.
     */
    public static void main (String[] arg) {
    	DirectoryModel rootFs = new DirectoryModel(
				"root",null);
    	rootFs.mkdirs("c:/hej/vad/g\u02c6r/du/");
        rootFs.printStructure();
    }
    
    public void printStructure() {
    	System.out.println(this.name + " contains: ");
    	for (int i = 0; i < directories.size(); i++) {
    		System.out.println("\t the directory " + directories.get(i).name);
    	}
    	for (int i = 0; i < files.size(); i++) {
    		System.out.println("\t the file " + files.get(i).fileName);
    	}
    	System.out.println("---");
    	for (int i = 0; i < directories.size(); i++) {
    		directories.get(i).printStructure();
    	}
    }
    /**
     * Puts all files in its hierarchy to the target.
     */
	public boolean upploadAllFiles(WebDavSupport webDav, DirectoryModel toFileSystem, String targetPath, Report report,
			IncrementalCopy incCopy) {
    	System.out.println("upploadAllFiles: targetPath =" + targetPath);
    	//1. create dir "targetPath" if this is not the root
    	boolean success = true;
    	if (!this.name.equals("root")) {
    		// The directory is only skipped when it exists both on the WebDAV server and in
    		// toFileSystem; otherwise it is created again.
    		if (webDav.isDir(targetPath) && toFileSystem.doDirExists(targetPath)) {
    			System.out.println(targetPath + " already exists.");
    		}
    		else {
    			if (webDav.createDir(targetPath)) {
    				System.out.println("1. creates " + targetPath);
    				report.directoryCreated(targetPath);
    			}
    			else {
    				report.error("Could not create " + targetPath);
    				success = false;
    			}
    		}
    	}
    	//2. add files in this directory to targetPath
    	for (int i = 0; i < files.size(); i++) {
    		// The stop flag is checked before each file, so a stop takes effect between uploads
    		// and not in the middle of one.
    		if (incCopy.stop) return false;
    		// getPath begins with "/"; toSourcePath drops it for drive-letter paths. For example,
    		// "/c:/docs/" becomes "c:/docs/" and then the file name is added.
    		File tempFile = new File(toSourcePath(getPath()) + files.get(i).fileName);
			System.out.println("uploading file: " + tempFile.getName());
			if (webDav.upploadFile(tempFile, targetPath)) {
				report.fileAdded(targetPath + files.get(i).fileName, tempFile);
				// Progress grows by the local file size only when the upload succeeds.
				incCopy.addToProgress(tempFile.length());
			}
			else {
				report.error(targetPath + files.get(i).fileName);
				success = false;
			}
    	}
    	//3. add files in dirs in this directory to targetDir + name of directory + "/";
    	for (int i = 0; i < directories.size(); i++) {
    		if (incCopy.stop) return false;
    		// The recursive call comes before "&& success", so subdirectories are still uploaded
    		// after an earlier failure.
    		success = directories.get(i).
    			upploadAllFiles(webDav, toFileSystem, 
    					targetPath + removeColon(directories.get(i).name) + "/",
    					report, incCopy) && success;
    	}
    	return success;
	}
	
    /**
     * Removes only the first colon. For example, "a:b:c" gives "ab:c".
     */
    public String removeColon(String dirName) {
        int indexForColon = dirName.indexOf(":");
        if (indexForColon != -1) {
        	return dirName.substring(0, indexForColon)
        	.concat(
        			dirName.substring(indexForColon+1)
        			);
        }
        else {
        	return dirName;
        }
    }
    
    /**
     * Drops the leading slash from paths that contain a drive letter.
     */
    public String toSourcePath(String path) {
    	if (path.indexOf(":") != -1) {
    		return path.substring(1);
    	}
    	else {
    		return path;
    	}
    }
    
}
