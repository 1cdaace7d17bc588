/*
 * Checked exception declared by startTrial; the client passes it on unchanged.
 */
package com.drarovan.web.external.application;

public class TrialExpiredException extends Exception
{
	private static final long serialVersionUID = 9095150886443638310L;
	
	public TrialExpiredException(){ }
	public TrialExpiredException(final String message) { super(message); }	
}
