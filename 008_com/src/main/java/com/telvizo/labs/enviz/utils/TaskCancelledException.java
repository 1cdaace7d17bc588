package com.telvizo.labs.enviz.utils;

/**
 * Thrown when the user cancels a task that builds networks; it needs no throws clause.
 */
public class TaskCancelledException extends RuntimeException
{

	private static final long serialVersionUID = 1L;
}
