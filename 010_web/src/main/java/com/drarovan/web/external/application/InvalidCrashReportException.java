/*
 * Checked exception that the crash report methods declare when a submitted report is rejected.
 */
package com.drarovan.web.external.application;

public class InvalidCrashReportException extends Exception 
{
	private static final long serialVersionUID = -3721662824172509220L;

	public InvalidCrashReportException(){ }
	public InvalidCrashReportException(final String message) { super(message); }	
}
