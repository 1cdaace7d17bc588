/*
 * Wraps any checked exception raised while the client constructs its activation reader.
 */
package com.drarovan.web.external.client;

public class CouldNotInitializeClientException extends Exception
{
	private static final long serialVersionUID = 734782022918761291L;
	
	public CouldNotInitializeClientException(){ }
	public CouldNotInitializeClientException(final Exception e) {super(e);}
}
