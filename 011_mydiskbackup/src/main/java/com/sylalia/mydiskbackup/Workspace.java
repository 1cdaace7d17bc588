/*
 * Serializable holder for a username, password and a list of URL strings.
 */
package com.sylalia.mydiskbackup;

import java.io.Serializable;
import java.util.Vector;

public class Workspace implements Serializable {
	
	static final long serialVersionUID = 1123581347L;

	public String username;
	public String password;
	public Vector<String> fromURLs;
	
	public Workspace() {
		// Starts as an empty list so entries can be added right away.
		fromURLs = new Vector<String>();
	}

}
