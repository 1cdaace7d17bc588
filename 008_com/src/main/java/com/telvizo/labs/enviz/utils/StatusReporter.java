package com.telvizo.labs.enviz.utils;

/** 
 * An object that reports the continuously updated status of a long-running activity, both as a
 * measure of work completed and as a textual message.
 */
public interface StatusReporter 
{
	/** Returns the current status of this operation's processing. */
    LoadState getStatus();		
	
	/** Returns this object's estimate of the percentage of work completed thus far. */
	float getProgress();
	
	/** Returns this object's estimate of the fraction of work completed thus far. */
	float getFraction();
	
	/** Returns a textual message describing the current progress. */
	String getMessage();
    
    /** Returns <b>true</b> once the operation is done. */
    boolean isDone();
    
	/** Attach the listener for all future reporting events. */
    void setListener(ProgressListener listener);
}
