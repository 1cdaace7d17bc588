package com.telvizo.labs.enviz.ui;

/**
 * The kinds of file the panel reads or writes, each with its own legal suffixes.
 */
public enum FileType {
	ANNOTATIONS, PIVOT_DATA, PRIMARY_DATA, OUTPUT_FILE, ANALYSIS_RESULTS
}
