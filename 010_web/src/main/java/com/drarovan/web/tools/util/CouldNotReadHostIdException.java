package com.drarovan.web.tools.util;

/**
 * Thrown when a host id cannot be read from the machine or from its byte form.
 */
public class CouldNotReadHostIdException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CouldNotReadHostIdException(final String message) { super(message); }
}
