/*
 * Outcome states of a download; copyValues returns a fresh copy of the constants.
 */
package com.telvizo.labs.enviz.utils;

enum DownloadResult {
	INCOMPLETE,
	FAILED,
	HALTED,
	SUCCESS;
	
    public static final DownloadResult[] copyValues() {
        return values().clone();
    }
}
