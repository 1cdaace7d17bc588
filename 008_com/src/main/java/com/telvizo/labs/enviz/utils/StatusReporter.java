package com.telvizo.labs.enviz.utils;

/** 
 * An object that reports the status of a long-running activity, the time its download and its
 * reading took, and a textual message.
 */
public interface StatusReporter 
{
	/** Returns the current status of this operation's processing. */
    LoadState getStatus();		
	
	/** Returns the seconds the download took (0 when nothing was downloaded). */
	float getDownloadTime();
	
	/** Returns the seconds the reading of the data took (0 when it was not read). */
	float getProcessingTime();
	
	/** Returns a textual message describing the current progress. */
	String getMessage();
    
    /** Returns <b>true</b> once the operation is done. */
    boolean isDone();
    
	/** Attach the listener for all future reporting events. */
    void setListener(ProgressListener listener);
}
