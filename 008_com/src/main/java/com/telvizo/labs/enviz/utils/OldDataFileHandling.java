/*
 * Chooses whether a superseded data file is deleted after a new download succeeds. Each constant
 * carries a string label, which serves as its toString and as the key fromLabel parses.
 */
package com.telvizo.labs.enviz.utils;

import java.util.HashMap;
import java.util.Map;

public enum OldDataFileHandling {

    /** Old data files are deleted once a new version has been downloaded successfully. */
    DELETE_OLD_VERSIONS("deleteOldVersions"),
	
    LEAVE_OLD_VERSIONS("leaveOldVersions");
	
	private final String label;
	
	OldDataFileHandling(final String label) {
		this.label = label;
	}

	public static final OldDataFileHandling[] copyValues() {
		return values().clone();
	}

	@Override public final String toString() {
		return this.label;
	}
	
	/**
	 * Filled once in the static block, mapping each label to its constant.
	 */
	private static final Map byLabel;
	static {
		byLabel = new HashMap(6);
		for (OldDataFileHandling i : copyValues()) {
			byLabel.put(i.toString(), i);
		}
	}
	
	public static final OldDataFileHandling fromLabel(final String label) {
		// For example, "leaveOldVersions" gives LEAVE_OLD_VERSIONS. An unknown or null label finds
		// nothing and throws IllegalArgumentException.
		OldDataFileHandling byL = (OldDataFileHandling) byLabel.get(label);
		if (byL == null) {
			throw new IllegalArgumentException("Illegal label '" + label + "' given to OldDataFileHandling.getByValue()!");
		}
		
		return byL;
	}

}
