/*
 * Status value for a data-file load, with fields set only in the constructors. setListener pushes
 * the message to a progress listener and, for the terminal failure states, also pops up an error
 * dialog.
 */
package com.telvizo.labs.enviz.utils;

/**
 * Fixed status report for one data-file load; the two-argument constructor leaves processing time
 * and download time at 0.
 */
public class DownloadInfoImpl implements StatusReporter {
	private String message;
	private LoadState status;
    private float processingTime;
    private float downloadTime;

    public DownloadInfoImpl(LoadState status, String message) {
    	this.status = status;
		this.message = message;
    }

    public DownloadInfoImpl(LoadState status, String message, float processingTime, float downloadTime) {
    	this.status = status;
		this.message = message;
        this.processingTime = processingTime;
        this.downloadTime = downloadTime;
    }

	@Override public final String getMessage() {
		return this.message;
	}

	@Override public final LoadState getStatus() {
		return this.status;
	}

	@Override 
	public final float getProcessingTime() {
		return this.processingTime;
	}
	
	@Override 
	public final float getDownloadTime() {
		return downloadTime;
	}
	
	@Override 
	public final boolean isDone() {
		// Only NO_FILE, UNREADABLE_FILE, HALTED and HALTED_CLEANUP_FAILED count as done. Any other
		// state, such as USING_NEW_FILE, falls through to false.
		switch (getStatus()) {
    	case NO_FILE:   			return true;
    	case UNREADABLE_FILE:		return true;
    	case HALTED:				return true;
    	case HALTED_CLEANUP_FAILED: return true;
		}
		return false;
	}
	
	@Override public final void setListener(ProgressListener listener) {
		String message = getMessage();
		// A null message makes the call a no-op, with no status update and no dialog even for a
		// done state. For example, the USING_EXISTING_LOCAL_FILE report carries a null message.
		if (message == null) return;

		if (listener != null) {
			listener.setStatusMessage(message);
		}
		// The error dialog is shown whether or not a listener was given.
		if (isDone()) { 
			MessageDialogs.showError(message);
			return;
		}
    }

}
