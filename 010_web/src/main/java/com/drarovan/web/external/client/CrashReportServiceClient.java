package com.drarovan.web.external.client;

import com.drarovan.web.external.application.CrashReportService;
import com.drarovan.web.external.application.InvalidCrashReportException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.springframework.remoting.RemoteAccessException;

/**
 * Service client for the crash reporting service.
 */
public final class CrashReportServiceClient
{
    private final String mUrl;

    public CrashReportServiceClient(final String aUrl)
    {
        mUrl = aUrl;
    }

    private CrashReportService getHTTPProxy() throws CommunicationsException
    {
        // A new proxy is built on every call; none is cached in this client.
        return ProxyUtil.getHTTPProxy(CrashReportService.class, mUrl);
    }

    /**
     * Upload a crash report.
     * 
     * @param aReport
     *            The report to upload
     * @throws IOException
     *             If the report file could not be read
     * @throws InvalidCrashReportException
     *             If the report is invalid
     * @throws CommunicationsException
     *             If the connection to the server could not be made
     */
    public void reportCrash(final File aReport) throws IOException, InvalidCrashReportException, CommunicationsException
    {
        // Kept outside the try so the finally block can close it; it stays null if opening the
        // file fails.
        BufferedInputStream crashReport = null;

        try
        {
            crashReport = new BufferedInputStream(new FileInputStream(aReport));
            // The open stream is handed to the proxy, which reads it during the call; it is closed
            // only after the remote call returns or fails.
            getHTTPProxy().reportCrashAsStream(crashReport);
        }
        catch (final RemoteAccessException e)
        {
            // Only the message is carried over, so the original RemoteAccessException and its
            // stack trace are not attached.
            throw new CommunicationsException(e.getLocalizedMessage());
        }
        finally
        {
            // Null when the FileInputStream constructor threw, for example because the file is
            // missing; that IOException then propagates to the caller.
            if (crashReport != null)
            {
                crashReport.close();
            }
        }
    }

}
