package com.telvizo.labs.lsiutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Conversions between local file paths and "file:" URLs.
 */
public class LSIURLUtils
{

	/** "dir/a b.pdf" gives the absolute "file:/.../dir/a%20b.pdf". */
	public static final String fileToLocalURL(String path)
	{
		return new File(path).toURI().toString();
	}

	/** The local path of a "file:" URL string. */
	public static final String localStringURLToFile(String url)
	{
		try
		{
			return new File(new URI(url)).getPath();
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			return null;
		}
	}

	public static final boolean isLocalURL(URL url)
	{
		return "file".equalsIgnoreCase(url.getProtocol());
	}

	/** Writes to a local URL's file, or to any other URL through its connection. */
	public static final OutputStream getOutputStreamFromStringURL(String url) throws IOException
	{
		final URL u = new URL(url);
		if (isLocalURL(u))
		{
			final String path = localStringURLToFile(url);
			if (path == null)
				throw new IOException("Cannot convert URL to a local file path: " + url);
			return new FileOutputStream(path);
		}
		final java.net.URLConnection connection = u.openConnection();
		connection.setDoOutput(true);
		return connection.getOutputStream();
	}
}
