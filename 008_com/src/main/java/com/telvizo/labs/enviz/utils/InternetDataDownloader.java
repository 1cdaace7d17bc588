package com.telvizo.labs.enviz.utils;

import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.lsiutils.MiscUtils;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * Note: this class should work with both HTTP and FTP URLs.
 *
 */
public abstract class InternetDataDownloader {

	private final String dataUrl; 
	/** This is the path to the data file that we will actually read the data from */
    private String localDataFilePath;
    private final OldDataFileHandling oldDataFileHandling;
	/**
	 * Set by subclasses through setDownloadedDataInfo(); null until then.
	 */
	private StatusReporter downloadedDataInfo;
	
	public InternetDataDownloader(final String dataUrl, 
								  final OldDataFileHandling oldDataFileHandling)
	{
		this.dataUrl = dataUrl;
		this.oldDataFileHandling = oldDataFileHandling;
	}
	
	public abstract String readNextTerms(final ProgressListener progressListener)
			throws IOException, CopyHaltedException;

	//************************************************************************
	//   protected methods for subclasses to use
	//************************************************************************

	protected final StatusReporter ensureLocalUpdatedData(
						ProgressListener progressListener, final Proxy proxy, 
						final long maxLocalAgeSeconds, final String dsInfo, String msg)
	{
        // Ensures a local copy of the data no older than maxLocalAgeSeconds. A fresh file is used
        // as is; otherwise the stale file is moved aside, the URL is downloaded to the local path,
        // and on failure the old file is put back or the partial download removed. The returned
        // status says which file is now in use.
        this.localDataFilePath = FileUtils.getGoDataPath(this.dataUrl);
        // A URL without a file-name part cannot be mapped to a local path, and
        // restoreOldDataFile() also depends on this path.
        if (this.localDataFilePath == null) {
            String emsg = "Something is very wrong with the " + dsInfo + 
            				  " data URL" + "--we didn't find a file name part" + this.dataUrl;
            MiscUtils.throwIllegalStateException(emsg);
        }
        
        long okTime = maxLocalAgeSeconds;
        File localFile = new File(this.localDataFilePath);
        boolean localDataFileExists = localFile.exists();

        // A fresh file returns with a null message, so setListener() reports nothing for it.
        if (localDataFileExists && !FileUtils.isOlderThan(localFile, okTime)) return new DownloadInfoImpl(LoadState.USING_EXISTING_LOCAL_FILE, null);
 		// If we already have a local data file, it is set aside and only removed once the new file
 		// downloads successfully; otherwise it is restored.
 		// If the local data file doesn't exist and the download fails for any reason,
		// we report an error message.

        File oldLocalFile = null;
        if (localDataFileExists) {
            System.err.println("We believe GeneGO file is stale:");
            System.err.println("   local file path: " + localDataFilePath);
            System.err.println("   update time (seconds): " + okTime);
            try {
                // move old local file to a temporary file in case an exception occurs during download
                // but before we are done writing the new file
            	oldLocalFile = FileUtils.renameToUnique(localFile);
                // The stale notice becomes the first line of the progress message unless the
                // caller passed its own.
                if (msg == null) msg = "Your local " + dsInfo + " data file is stale. ";
            } catch (IOException ex) {
                String err = "We couldn't move the existing " + dsInfo +  
                        " File '" + localFile.getAbsolutePath() + "\nError: " + ex.getMessage();
                System.err.println(err);
                // If the stale file cannot be moved aside, nothing is downloaded and the existing
                // file stays in use.
                return new DownloadInfoImpl(LoadState.USING_OLD_FILE, err);
            }
        } else {
            // if data file doesn't exist, make sure parent directory does
        	File parentDir = localFile.getParentFile();
        	// Only the parent directory is created here; the file itself is written by the
        	// download.
        	parentDir.mkdirs();
        }

        try {
	        float time = downloadURLContent(this.dataUrl, this.localDataFilePath, progressListener, proxy, dsInfo, msg);
	        String emsg = null;
        	// if we got this far without an Exception, we can delete the old data file if 
        	// we are cleaning them up and if we had one --we just downloaded a new version of it.
            if (oldLocalFile != null && this.oldDataFileHandling == OldDataFileHandling.DELETE_OLD_VERSIONS) {
            	if (!oldLocalFile.delete()) {
                    emsg = "Warning: We couldn't delete the old " + dsInfo + " data file in '" + oldLocalFile.getAbsolutePath() + "'!";
                    System.err.println(emsg);
            	}
            }
            System.err.println("Internet Download was AOK!");
            // processing time is passed as 0 and time is the download duration in seconds. A failed
            // delete of the old file only adds a warning message; the new file is still used.
            return new DownloadInfoImpl(LoadState.USING_NEW_FILE, emsg, /* processing time */ 0, time);
        } catch (final CopyHaltedException e) {
            final String err = "You halted downloading " + dsInfo;
            // A halt gives HALTED only when an old file existed and was put back; otherwise
            // HALTED_CLEANUP_FAILED.
            return restoreOldDataFile(oldLocalFile, LoadState.HALTED, LoadState.HALTED_CLEANUP_FAILED, localDataFileExists, err, dsInfo);
        } catch (final IOException e) {
            final String err;
            if (localDataFileExists)         
                err = "We couldn't download a new " + dsInfo +  " file from '" +
                      this.dataUrl + "'\nError: " + e.getMessage();
            else err = "We can't visualize an analysis results file or generate GO annotations " +  
                       "because we can't download the " + dsInfo + " file from '" +
                       this.dataUrl + "'\nError: " + e.getMessage();
            // With no previous file this yields NO_FILE, which isDone() treats as a failure and
            // shows as an error.
            return restoreOldDataFile(oldLocalFile, LoadState.USING_OLD_FILE, LoadState.NO_FILE, localDataFileExists, err, dsInfo);
        }
	}
	
	/**
	 * Downloads urlString into destinationPath, using FTP for ftp URLs and URLConnection for all
	 * others, and returns the elapsed time in seconds. If header is given, it is placed above the
	 * progress message.
	 */
	protected final float downloadURLContent(final String urlString, final String destinationPath,
											 final ProgressListener progressListener, final Proxy proxy, final String dsInfo, 
											 String header)
			throws IOException, CopyHaltedException
	{
		long startTime = System.currentTimeMillis();
        if (progressListener != null) {
            String msg = "Downloading " + dsInfo + " data from " + urlString;
            if (header != null) msg = header + "\n" + msg;
            progressListener.setStatusMessage(msg);
            progressListener.reset();
        }

        final URL url = new URL(urlString);
        if ("ftp".equals(url.getProtocol())) {
        	downloadFtp(url, proxy, destinationPath, progressListener);
        } else {
        	InputStream urlStream = openUrlStream(url, proxy, progressListener);
            copyToFile(url, urlStream, destinationPath, progressListener);
        }
        
        System.err.println("download time: " +
				   ((System.currentTimeMillis() - startTime) / 1000.0F)
                   );
        
        // Elapsed time is measured again, so it can differ slightly from the logged value; 2500 ms
        // returns 2.5.
        return (System.currentTimeMillis() - startTime) / 1000.0F;
	}

	//************************************************************************
	//   private methods
	//************************************************************************

	
	private void downloadFtp(final URL url, final Proxy proxy, String destinationPath,
							 final ProgressListener progressListener) throws IOException, CopyHaltedException
	{
		// The transfer runs on its own thread while this one polls every 50 ms, so a user halt can
		// be passed on while the transfer is in progress.
		final FTPClient ftpClient = connectFtp(url, proxy, progressListener);
    	final FtpFileDownloadThread downloadThread = new FtpFileDownloadThread(this, 
    										ftpClient, url.getPath(), destinationPath, progressListener);
    	downloadThread.start();
    	
    	boolean sentHalt = false;
    	while (downloadThread.isRunning()) {
    		// ask the download thread to stop once the user halts the task
    		if (!sentHalt && progressListener != null && progressListener.getTask().isHalted()) {
    			System.err.println("attempting to halt FTP download");
    			downloadThread.disconnect();
    			// The halt request is sent only once; the loop still waits until the thread has
    			// finished.
    			sentHalt = true;
    		}
    		try {
				// An interrupt is ignored; the loop ends only when the download thread stops
				// running.
				Thread.sleep(50);// ms
			} catch (InterruptedException e) {}
    	}

    	// HALTED and FAILED become the exceptions that ensureLocalUpdatedData() handles, the same
    	// as for HTTP downloads.
    	final DownloadResult result = downloadThread.getResult();
    	switch (result) {
    	case HALTED:
    		throw new CopyHaltedException();
    	case FAILED:
    		final Exception e = downloadThread.getException();
    		throw new IOException(e);
    	case INCOMPLETE:
    	default:
    		break;
    	}

	}
	
	/**
	 * Makes a connection to the FTP server and logs in anonymously.
	 */
	private FTPClient connectFtp(final URL url, 
							   final Proxy proxy, // can be Proxy.NO_PROXY 
							   final ProgressListener progressListener ) throws IOException
	{
    	// Logs in anonymously. The remote size is asked for only when a listener will show
    	// progress, and a negative size leaves the listener's total unset.
    	FTPClient ftpClient = null;

    	try {
			ftpClient = new FTPClient();
		
			configureProxy(ftpClient, proxy);
		
			ftpClient.setType(FTPClient.TYPE_BINARY);
			ftpClient.setPassive(true);
			ftpClient.connect(url.getHost());
			ftpClient.login("anonymous", "ftp.user@mail.example");

			if (progressListener != null) {
				final long remoteSize = getRemoteSize(ftpClient, url.getPath());
				System.err.println("file "+url.getPath()+" size: "+remoteSize);
				if (remoteSize >= 0) {
					progressListener.setTotal((int) remoteSize);
				}
			}
			System.err.println("path: "+url.getPath());
		} catch (it.sauronsoftware.ftp4j.FTPException e1) {
			disconnectQuietly(ftpClient);
			throw new IOException(e1);
		} catch (it.sauronsoftware.ftp4j.FTPIllegalReplyException e2) {
			disconnectQuietly(ftpClient);
			throw new IOException(e2);
		}

		return ftpClient;
	}

	private static void disconnectQuietly(final FTPClient ftpClient)
	{
		if (ftpClient == null) {
			return;
		}
		try {
			ftpClient.disconnect(false);
		} catch (Exception e) {
			System.err.println("Warning! We couldn't disconnect from the FTP server. Error: " + e.getMessage());
		}
	}

	private void configureProxy(final FTPClient ftpClient, final Proxy proxy) 
	{
		// Proxy.NO_PROXY has type DIRECT and needs no connector. For HTTP and SOCKS the address
		// must be an InetSocketAddress for the casts below.
		final Proxy.Type type = proxy.type();		
		if (type == Proxy.Type.DIRECT) {
			return;
		}
		
		if (type == Proxy.Type.HTTP) {
			final InetSocketAddress addr = (InetSocketAddress) proxy.address();
			ftpClient.setConnector(new it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector(addr.getHostName(), addr.getPort()));			
		} else if (type == Proxy.Type.SOCKS) {
			final InetSocketAddress addr = (InetSocketAddress) proxy.address();
			ftpClient.setConnector(new it.sauronsoftware.ftp4j.connectors.SOCKS5Connector(addr.getHostName(), addr.getPort()));

		}
	}
	
	private long getRemoteSize(final FTPClient client, final String path)
	{
		// Returns -1 when the size lookup fails. The failure is only logged, because the size is
		// used only for progress.
		long size = -1;
		
		try {
			size = client.fileSize(path);
		} catch (Exception e) {
			System.err.println("Warning! We got an exception trying to get the size of '" + path + "'. Error: " + e.getMessage());
		}
		
		return size;
	}
	
	private void copyToFile(final URL url, final InputStream urlStream, final String destinationPath,
							final ProgressListener progressListener) 
			throws IOException, CopyHaltedException 
	{	
		// Copies the stream to destinationPath in 4096-byte chunks, overwriting the file. The halt
		// check runs before each write, so a halt leaves a partial file for the caller to clean
		// up. Both streams are closed in every case.
		int bytesRead = 0;
		final CountingInputStream cis = new CountingInputStream(urlStream);
		final BufferedInputStream is = new BufferedInputStream(cis);
		FileOutputStream fos = null;
		try {
			fos = FileUtils.openFileOutput(destinationPath, /* append */ false);
		} finally {
			if (fos == null) {
				FileUtils.closeQuietly(is, "We couldn't close the BufferedInputStream '" + url + "'!");
			}
		}
		final BufferedOutputStream os = new BufferedOutputStream(fos);

		final byte[] data = new byte[4096];
		int count = 0;
		int percentDone = 0;
		
		try {
		    while ((count = is.read(data)) != -1) {
		        // downloading--
		        // we allow the user to cancel out
		        if (progressListener != null && progressListener.getTask().isHalted()) {
		            throw new CopyHaltedException();
		        }
	
		        bytesRead += count;
		        os.write(data, 0, count);
		        // when we know how big the thing is, we can give progress
		        if (progressListener != null && progressListener.getTotal() > 0) {
		            progressListener.updateProgress(bytesRead);
		        }
		    }
		} finally {
			FileUtils.closeQuietly(is, "We couldn't close the BufferedInputStream '" + url + "'!");
			FileUtils.closeQuietly(os, "We couldn't close the BufferedOutputStream '" + destinationPath + "'!");
		}
	}

	private InputStream openUrlStream(final URL url, 
			             final Proxy proxy,
			             final ProgressListener progressListener) throws IOException {
        // Get the stream.
        final URLConnection urlC = url.openConnection(proxy);

        urlC.setDoOutput(false);
        urlC.setDoInput(true);
        urlC.setAllowUserInteraction(false);
        urlC.setUseCaches(false);
        
        // Both timeouts use the same configured value in milliseconds; 0 means no timeout.
        urlC.setConnectTimeout(ENVizConfig.INSTANCE.getReadTimeout());
        urlC.setReadTimeout(ENVizConfig.INSTANCE.getReadTimeout());
        
        // getContentLength() is -1 when the server sends no length; copyToFile() then reports no
        // progress because the total is not positive.
        final int totalSize = urlC.getContentLength();
        if (progressListener != null) {
            progressListener.setTotal(totalSize);
        }

        System.err.println("ABOUT TO CONNECT TO " + url + " proxy settings: " + proxy.toString() ); 
        int connectTimeout = urlC.getConnectTimeout();
        int readTimeout = urlC.getReadTimeout();
        String connectTimeoutS = "Infinity";
        String readTimeoutS = "Infinity";
        // For example, 30000 ms is logged as 30 seconds, and 0 is logged as Infinity.
        if (connectTimeout != 0) connectTimeoutS = "" + connectTimeout/1000;
        if (readTimeout != 0) readTimeoutS = "" + readTimeout/1000;
        System.err.println("                     connection timeout set to: " + connectTimeoutS + " seconds." ); 
        System.err.println("                     read timeout set to: " + readTimeoutS + " seconds." ); 
        urlC.connect();
        return urlC.getInputStream();
	}

	/**
	 * Utility function to restore the old data file if it was saved away, or remove any remnants of
	 * a partially downloaded file if there was no old file.
	 * 
	 * @param dsInfo short description of the data source (e.g. "GO annotation")
	 */
	protected final StatusReporter restoreOldDataFile(final File oldFile, final LoadState restoredStatus,
							   final LoadState failedStatus, boolean oldDataFileExists, 
							   String msg, final String dsInfo) {
		// restoredStatus is returned only when an old file existed and was moved back. Every other
		// outcome returns failedStatus, with the details added to msg.
		if (oldDataFileExists) {
			if (FileUtils.replaceFile(oldFile, new File(this.localDataFilePath))) {
				msg = msg + "\n" + "We have restored your old " + dsInfo + " data file.";
				System.err.println(msg);
				return new DownloadInfoImpl(restoredStatus, msg);
			} else {
               msg = msg + "\n" + "We also failed to copy back the old " + dsInfo + 
            				   " data file from '" + oldFile + "' to '" + this.localDataFilePath +"'.";
			}
		} else {
			// try to clean up the failed download
			if (!FileUtils.deleteFile(new File(this.localDataFilePath))) {
				msg = msg + "\n" + "We also failed to delete the partially copied " + dsInfo + 
				      " file.\n" + "Please manually remove it from " + this.localDataFilePath;
			}
		}
		System.err.println(msg);
		return new DownloadInfoImpl(failedStatus, msg); 
	}

	protected final String getLocalDataFilePath() {
		return this.localDataFilePath;
	}
	
	protected final void setDownloadedDataInfo(final StatusReporter info) {
		this.downloadedDataInfo = info;
	}

	//************************************************************************
	//   public methods
	//************************************************************************

    public final StatusReporter getDownloadedDataInfo() {
    	return this.downloadedDataInfo;
    }

}
