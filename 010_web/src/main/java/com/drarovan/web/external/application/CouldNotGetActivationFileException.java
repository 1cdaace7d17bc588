/*
 * Checked exception for activation data that could not be produced. The client rethrows it as
 * InvalidActivationException.
 */
package com.drarovan.web.external.application;

public class CouldNotGetActivationFileException extends Exception
{
	private static final long serialVersionUID = 9095150886443638310L;
	
	public CouldNotGetActivationFileException(){ }
	public CouldNotGetActivationFileException(final String message) { super(message); }
}
