/*
 * Checked exception from starting a trial. The client's startTrial passes it on unchanged.
 */
package com.drarovan.web.external.application;

public class CouldNotStartTrialException extends Exception 
{ 
	private static final long serialVersionUID = 9095150886443638310L;

	public CouldNotStartTrialException(){ }
	public CouldNotStartTrialException(final String message) { super(message); }	
}
