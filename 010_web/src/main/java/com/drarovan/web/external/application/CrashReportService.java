/*
 * Takes crash reports as bytes or as a stream; bad reports raise InvalidCrashReportException.
 */
package com.drarovan.web.external.application;

import java.io.InputStream;

public interface CrashReportService
{
	public void reportCrash(final byte [] crashReport) throws InvalidCrashReportException;
	public void reportCrashAsStream(final InputStream is) throws InvalidCrashReportException;
}
