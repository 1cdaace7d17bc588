package com.telvizo.labs.enviz.utils;

/**
 * Thrown when a task halts; inside copyFile it is caught so the partial copy is deleted.
 */
public class CopyHaltedException extends LoadException
{

	private static final long serialVersionUID = -3035025705795560902L;
}
