package com.sylalia.mydiskbackup;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.webdav.lib.WebdavResource;

/**
 * Wraps a single WebdavResource; connectToWebDav must succeed before any path method is used, or
 * wdr is null.
 */
public class WebDavSupport {

	private WebdavResource wdr;

	/**
	 * Tries to establish a connection to the server
	 * 
	 * @param serverUrl
	 * @param user
	 * @param pass
	 * @return false if it failed
	 */
	public boolean connectToWebDav(String serverUrl, String user, String pass) {
		boolean success = true;
		try {
			// HttpsURL requires an https address; the credentials travel with the URL object.
			HttpsURL httpsURL = new HttpsURL(serverUrl);
			httpsURL.setUserinfo(user, pass);
			wdr = new WebdavResource(httpsURL);
		} catch (MalformedURLException mue) {
			success = false;
		} catch (HttpException he) {
			success = false;
		} catch (IOException ioe) {
			success = false;
		}
		return success;
	}

	/**
	 * Closes the connection to the server
	 */
	public void disconnectFromWebDav() {
		try {
			if (wdr != null) {
				wdr.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Test the connection to the server, will return true if succeded
	 * 
	 * @param url
	 * @param userName
	 * @param password
	 * @return
	 */

	public boolean testConnection(String url, String userName, String password) {
		boolean success = true;
		// A local resource that shadows the field, so testing a connection leaves the open
		// connection untouched.
		WebdavResource wdr = null;
		try {
			HttpsURL httpsURL = new HttpsURL(url);
			httpsURL.setUserinfo(userName, password);
			wdr = new WebdavResource(httpsURL);
		} catch (MalformedURLException mue) {
			success = false;
		} catch (HttpException he) {
			success = false;
		} catch (IOException ioe) {
			success = false;
		} finally {
			try {
				if (wdr != null) {
					wdr.close();
				}
			} catch (IOException e) {
			}
		}
		return success;
	}

	/**
	 * Returns the last modified time of a resource
	 * 
	 * @param path
	 * @param name
	 * @return -1 if it failed, else it will return the last modified date
	 */
	public long lastModified(String path, String name) {
		try {
			// The caller supplies the separator; path must end with "/".
			wdr.setPath(path + name);
			return wdr.getGetLastModified();
		} catch (HttpException he) {
			return -1;
		} catch (IOException ioe) {
			return -1;
		}
	}

	/**
	 * Will check if a resource is a directory
	 * 
	 * @param path
	 * @return false if it is not a directory else true
	 */
	public boolean isDir(String path) {
		boolean isCollection = false;
		try {
			wdr.setPath(path);
			isCollection = wdr.isCollection();
		} catch (HttpException he) {
			isCollection = false;
		} catch (IOException ioe) {
			isCollection = false;
		}
		return isCollection;
	}

	/**
	 * Will return true if the path and name are a directory in the server
	 * 
	 * @param path
	 * @param name
	 * @return false if it is not a directory, else true
	 */
	public boolean isDir(String path, String name) {
		boolean isCollection = false;
		try {
			// The trailing "/" addresses the name as a collection.
			wdr.setPath(path + name + "/");
			isCollection = wdr.isCollection();
		} catch (HttpException he) {
			isCollection = false;
		} catch (IOException ioe) {
			isCollection = false;
		}
		return isCollection;
	}
	
	/**
	 * Will create a directory. Also create the directories it needs to create that to happen.
	 * Will parse the path to find the "directory path" and the name. 
	 * @param path
	 * @return
	 */
	public boolean createDir(String path) {
		// Splits "/a/b/c" into parent "/a/b/" and name "c"; the empty tokens around the slashes
		// are dropped.
		StringTokenizer strT = new StringTokenizer(path, "/");
		String parentPath = "/";
		String parent = "";
		while(strT.hasMoreTokens()) {
			// countTokens counts only the tokens not yet consumed, so a value of 1 marks the last
			// one.
			if(strT.countTokens() != 1) { // Check if last token, which is the name of the directory
				parentPath = parentPath.concat(strT.nextToken().concat("/"));
			}
			else {
				parent = strT.nextToken();
			}
		}
		return createDir(parentPath, parent);
	}

	/**
	 * Will create a directory
	 * 
	 * @param path
	 *            the path to where the directory will be created. Must end with
	 *            /
	 * @return
	 */
	public boolean createDir(String path, String name) {
		StringTokenizer strT = new StringTokenizer(path, "/");
		String parentPath = "/";
		String parent = "";
		// Counted before the loop consumes the tokens; afterwards countTokens would be 0.
		int numberOfTokens = strT.countTokens();
		while(strT.hasMoreTokens()) {
			if(strT.countTokens() != 1) { // Check if last token, which is the name of the directory
				parentPath = parentPath.concat(strT.nextToken().concat("/"));
			}
			else {
				parent = strT.nextToken();
			}
		}
		// The parents are created first, recursively, when the parent of path is missing. path !=
		// "" compares references, not content.
		if (numberOfTokens > 1 && path != "" && !isDir(parentPath, parent)) { // More then 1 because 1 will mean root level
			boolean sucess = createDir(parentPath, parent);
			if(sucess) {
				try {
					// MKCOL for the requested directory runs only after its parent exists.
					wdr.mkcolMethod(path + name);
					return true;
				} catch (IOException ioe) {
					return false;
				}
			}
			else 
				return false;
		}
		else {
			try {
				// At root level, or when the parent already exists, the directory is created
				// directly.
				wdr.mkcolMethod(path + name);
				return true;
			} catch (IOException ioe) {
				return false;
			}
		}
	}

	/**
	 * Check if the file exists
	 * 
	 * @param name
	 * @return false if it don't exists else true
	 */
	public boolean exists(String path, String name) {
		try {
			wdr.setPath(path + name); // The path must end with /
			return wdr.exists();
		} catch (HttpException he) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Will upload the file to the directory specified
	 * 
	 * @param fileFrom
	 * @param path
	 *            Must end with /.
	 * @return false if it failed, else true
	 */
	public boolean upploadFile(File fileFrom, String path) {
		try {
			// The file keeps its local name on the server.
			path = path + fileFrom.getName();
			return wdr.putMethod(path, fileFrom);
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Removes a file from the server
	 * 
	 * @param name
	 * @return
	 */
	public boolean removeFile(String path, String name) {
		try {
			path = path + name;
			return wdr.deleteMethod(path); // True if succesful
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Removes a directory from the server
	 * 
	 * @param path must end with / in case of a directory
	 * @return
	 */
	public boolean removeFileOrDir(String path) {
		try {
			return wdr.deleteMethod(path);
		} catch (IOException ioe) {
			return false;
		}
	}

	public static void main(String[] args) {
		WebDavSupport wds = new WebDavSupport();
		String serverUrl = "https://mydisk.se/btester/";

		wds.connectToWebDav(serverUrl, "btester", "<password>");
		wds.upploadFile(new File("100KB.bin"), serverUrl + "simpleBackup/");

		wds.disconnectFromWebDav();
		long first = System.currentTimeMillis();
		wds.exists("/btester/hej/vad/", "hej");
		System.out.println(System.currentTimeMillis() - first + " ms.");
	}

}
