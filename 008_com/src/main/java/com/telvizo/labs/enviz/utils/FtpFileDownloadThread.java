/*
 * Downloads one remote file to a local path on its own thread through an ftp4j client, passing
 * progress to the listener through an adapter that can also set the result. Other threads poll
 * isRunning and getResult. The result starts as INCOMPLETE and becomes FAILED when the download
 * throws. The client is disconnected before running turns false, and disconnect aborts the
 * transfer from another thread.
 */
package com.telvizo.labs.enviz.utils;

import java.io.File;
import java.io.IOException;

class FtpFileDownloadThread extends Thread
{
	private final String remotePath;
	private final ProgressListener listener;
	private final String localPath;
	
    private volatile boolean running;
	private volatile DownloadResult result;
	
	/**
	 * This field is not volatile, but it is written before the volatile write of running, so a
	 * caller that has seen isRunning return false also sees it.
	 */
	private Exception exception;
	private volatile it.sauronsoftware.ftp4j.FTPClient ftpClient;
	
	final InternetDataDownloader downloader;
	
	FtpFileDownloadThread(InternetDataDownloader downloader, it.sauronsoftware.ftp4j.FTPClient ftpClient,
	        String remotePathToDownload, String localPathToDownloadTo, ProgressListener listener)
	{
		this.downloader = downloader;
		this.ftpClient = ftpClient;
		this.remotePath = remotePathToDownload;
		this.localPath = localPathToDownloadTo;
		this.listener = listener;
		running = true;
		result = DownloadResult.INCOMPLETE;
	}
	
	@Override
	public final void run()
	{
		try
		{
        	ftpClient.download(remotePath, new File(localPath), new ProgressListenerAdapter(this, listener));
		}
		catch (Exception e)
		{
			this.result = DownloadResult.FAILED;
			this.exception = e;
			System.err.println("file download failed: " + e.getMessage());
		}
		finally
		{
	        try { ftpClient.disconnect(false); }
	        catch (Exception e)
	        {
	            System.err.println(
	                "Warning: disconnect from FTP server '" + ftpClient.getHost() + "' failed with error: " + 
	                e.getMessage());
	            
	            // A download error is kept in preference to a later disconnect error.
	            if (exception == null)
	                exception = e;
	        }
			
			running = false;
		}
	}
	
	public final void disconnect() throws IOException
    {
        // An illegal reply while aborting is ignored; other IOExceptions reach the caller.
        try { ftpClient.abortCurrentDataTransfer(false); }
        catch (it.sauronsoftware.ftp4j.FTPIllegalReplyException connectivityFailed)
        {
            // ignore this case
        }
    }
	
	public final boolean isRunning() { return running; }
	public final DownloadResult getResult() { return result; }
	public final Exception getException() { return exception; }
	
	/** Lets the progress listener adapter update the download result. */
	static final DownloadResult setResult(FtpFileDownloadThread thread, DownloadResult result)
	{
		thread.result = result;
		return result;
	}
	
	static final String getRemotePath(FtpFileDownloadThread thread)
	{
		return thread.remotePath;
	}
}
