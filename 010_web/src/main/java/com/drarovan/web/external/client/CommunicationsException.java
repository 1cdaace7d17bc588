/*
 * Checked exception that the client throws in place of Spring's RemoteAccessException, keeping
 * only its localized message.
 */
package com.drarovan.web.external.client;

public class CommunicationsException extends Exception
{
	private static final long serialVersionUID = -8967392636116242103L;

	public CommunicationsException(final Exception e)
	{
		super(e);
	}
	
	public CommunicationsException(final String message)
	{
		super(message);
	}

}
