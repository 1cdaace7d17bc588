package com.telvizo.labs.enviz.utils;

/**
 * Thrown inside copyFile when the task halts, and caught there so the partial copy is deleted.
 */
public class CopyHaltedException extends Exception
{

	private static final long serialVersionUID = -3035025705795560902L;
}
