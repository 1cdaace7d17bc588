/*
 * Wraps crypto failures from encrypting credentials into an auth token.
 */
package com.drarovan.web.external.client;

public class CouldNotCreateAuthTokenException extends Exception {
	
	private static final long serialVersionUID = 6905233277755516325L;

	
	public CouldNotCreateAuthTokenException(final Throwable cause) {
		super(cause);
	}
}
