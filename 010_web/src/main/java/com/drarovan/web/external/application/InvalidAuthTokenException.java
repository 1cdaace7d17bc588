/*
 * Signals a rejected token. The client also raises it when it holds no session data.
 */
package com.drarovan.web.external.application;

public class InvalidAuthTokenException extends Exception 
{
	private static final long serialVersionUID = -3721662824172509220L;

	public InvalidAuthTokenException(){ }
	public InvalidAuthTokenException(final String message) { super(message); }	
}
