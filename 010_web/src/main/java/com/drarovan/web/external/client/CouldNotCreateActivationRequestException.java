/*
 * Wraps any failure while building or writing an activation request; its constructor is protected.
 */
package com.drarovan.web.external.client;

public class CouldNotCreateActivationRequestException extends Exception {
	
	private static final long serialVersionUID = 1L;

	protected CouldNotCreateActivationRequestException(final Exception e)
	{
		super(e);
	}
	
}
