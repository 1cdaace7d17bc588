/*
 * Bridges ftp4j transfer callbacks to a ProgressListener and records the download's outcome
 * through FtpFileDownloadThread. completed stores SUCCESS and aborted stores HALTED, and each
 * writes a line to standard error. failed only logs.
 */
package com.telvizo.labs.enviz.utils;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

class ProgressListenerAdapter implements FTPDataTransferListener
{

	ProgressListenerAdapter( final FtpFileDownloadThread download, final ProgressListener listener)
	{
		this.download = download;
		cumulativeBytes = 0;
		this.listener = listener;
	}
	@Override
	public final void started()
	{

	}

	@Override
	public final void transferred( final int amount)
	{

		// ftp4j reports a byte count for each chunk, so the counts are summed. Progress is
		// forwarded only when there is a listener with a positive total, since updateProgress
		// divides by that total.
		cumulativeBytes += amount;
		if ((listener != null) && (listener.getTotal() > 0))
			listener.updateProgress( cumulativeBytes);
	}

	@Override
	public final void completed()
	{

		FtpFileDownloadThread.setResult( download, DownloadResult.SUCCESS);
		System.err.println(
				"download of '" + FtpFileDownloadThread.getRemotePath( download)
				+ "' completed.");
	}

	@Override
	public final void aborted()
	{

		System.err.println(
				"download of '" + FtpFileDownloadThread.getRemotePath( download)
				+ "' was aborted.");

		FtpFileDownloadThread.setResult( download, DownloadResult.HALTED);
	}

	@Override
	public final void failed()
	{

		System.err.println(
				"download of '" + FtpFileDownloadThread.getRemotePath( download)
				+ "' failed.");
	}

	private final FtpFileDownloadThread download;
	private int cumulativeBytes;
	private final ProgressListener listener;
}
