/*
 * Load outcomes; copyValues returns a fresh copy of values() on each call.
 */
package com.telvizo.labs.enviz.utils;

public enum LoadState
{
	USING_EXISTING_LOCAL_FILE, USING_OLD_FILE, USING_NEW_FILE, NO_FILE,
	UNREADABLE_FILE, HALTED, HALTED_CLEANUP_FAILED;

	public static final LoadState[] copyValues() { return values().clone(); }
}
