/*
 * Static file helpers for the app's configuration directory, opening streams, copying and JSON
 * output. Paths flagged as relative (RELATIVE, or isAppLocal true) are appended directly to
 * getVersionedAppDir, which ends in a separator. Readers and writers go through openInputStream or
 * openOutputStream, which turn the path into a local URL, and are wrapped in gzip streams when the
 * CompressionType asks for it. copyFile chains openCompressedReader and openWriter line by line,
 * reports progress through a ProgressListener, and deletes the partial copy when the task halts.
 * writeJsonObject and writeJsonEntry emit JSON through escapeJsonString and recurse into
 * NetworkView values.
 */
package com.telvizo.labs.enviz.utils;

import com.telvizo.labs.enviz.ENViz;
import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.lsiutils.LSIURLUtils;
import com.telvizo.labs.lsiutils.MiscUtils;
import com.telvizo.labs.lsiutils.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.cytoscape.application.CyApplicationConfiguration;

public class FileUtils
{

	public static final BufferedReader openDataReader( final String subPath)
			throws IOException {

		// Resolves to <appdir>data<separator>subPath and reads it as uncompressed text.
		return openReader( DATA_DIR + File.separator + subPath, RELATIVE);
	}

	public static final boolean fileExists( final String path, final boolean relative)
	{

		final File txtFile;
		if (relative)
			txtFile = new File( FileUtils.getVersionedAppDir() + path);
		else
			txtFile = new File( path);

		return txtFile.exists();
	}

	/**
	 * For an existing file only the write permission is checked. Otherwise a create-then-delete
	 * probe decides, and any exception counts as not writable.
	 */
	public static final boolean isWritable( final File file)
	{

		if (file.exists())
			return file.canWrite();

		try {
			file.createNewFile();
			file.delete();

			return true;
		} 
		catch (final Exception e) { return false; }
	}

	public static final void copyFile(
			final String fromPathname, final String toPathname, final CompressionType ct,
			final OverwritePolicy owPolicy, final String statusPrefix, final ProgressListener pl)
					throws IOException {

		if ((fromPathname == null) || (toPathname == null))
		{
			MiscUtils.throwIllegalArgumentException(
					"fromPathname or toPathname were null!");
		}
		if (fromPathname.equals( toPathname))
		{
			MiscUtils.throwIllegalArgumentException(
					"You can't copy a file to itself (" + fromPathname + ")!");
		}

		// The source is opened first, so a missing source fails before any directory or
		// destination file is created.
		final BufferedReader reader = openCompressedReader( fromPathname, ABSOLUTE, ct);
		final File fromFile = new File( fromPathname);
		final long fromSize = fromFile.length();

		// Status is refreshed about once per hundredth of the source size; for example, a
		// 50,000-byte source gives a step of 500.
		final long REPORT_STEP = (fromSize/STATUS_STEPS);
		final long lastModified = fromFile.lastModified();

		final File toFile = new File( toPathname);

		File cleanupFile = null;
		final BufferedWriter writer;
		boolean writerOpened = false;
		// If mkdirs or openWriter throws, this finally block closes the reader, because the later
		// finally is never reached.
		try {
			toFile.getParentFile().mkdirs();
			writer = openWriter( toPathname, ABSOLUTE, ct);
			writerOpened = true;
		}
		finally {
			if (! writerOpened)
				closeQuietly( reader,
						"We couldn't close the BufferedReader '" + fromPathname + "'!");
		}
		long cnt = 0;
		long reported = 0;
		try {

			String line = null;
			while ((line = reader.readLine()) != null) {
				writer.write( line);
				writer.newLine();

				// Halting and progress are checked only when a listener is supplied. A halt throws
				// CopyHaltedException, which is caught below so the partial output can be removed.
				if (pl != null)
				{
					if (pl.getTask().isHalted())
						throw new CopyHaltedException(); 
					// cnt counts the characters of each line, without line breaks, and compares
					// them against the source size in bytes.
					cnt += line.length();
					if (cnt > (reported + REPORT_STEP))
					{
						// %2.0f rounds to a whole number; for example, 4,999 of 10,000 gives "50".
						final String pcntReport = String.format( "%2.0f", percent( cnt, fromSize));
						pl.setStatusMessage( statusPrefix + "(" + pcntReport + ")");
						reported = cnt;
					} 
				} 
			} 
		}
		catch (final CopyHaltedException che)
		{
			// Only a halt marks the destination for deletion. Any other IOException propagates
			// after the finally block has closed both streams.
			cleanupFile = toFile;
		}
		finally {
			// The writer is closed before any delete so its handle is released. On success,
			// closing flushes the buffer and finishes the gzip trailer.
			closeQuietly( reader,
					"We couldn't close the BufferedReader '" + fromPathname + "'!");
			closeQuietly( writer,
					"We couldn't close the BufferedWriter '" + toPathname + "'!");

			if (cleanupFile != null)
			{
				deleteFile( cleanupFile);
			}
			else
			{

				// With OverwritePolicy.YES, the copy takes the source's modification time.
				if (owPolicy == OverwritePolicy.YES)
					toFile.setLastModified( lastModified);
			} 
		} 
	} 

	/**
	 * The count is cast to float before dividing, so 1 of 3 gives about 33.3 instead of 0 from
	 * integer division.
	 */
	private static float percent( final long num, final long denom) {
		return ((float)num)/denom * 100;
	}

	/**
	 * ageS is in seconds; for example, 3600 asks whether the file was last modified more than an
	 * hour ago. A missing file reports lastModified 0, so it counts as older.
	 */
	public static final boolean isOlderThan( final File file, final long ageS)
	{

		return ((file.lastModified() + ageS*1000) < System.currentTimeMillis());
	}

	/**
	 * Returns null when c is null or closes cleanly; otherwise it returns the exception message.
	 * The message is printed to standard error only when errorMessage is non-null.
	 */
	public static final String closeQuietly( final Closeable c, final String errorMessage)
	{

		String error = null;
		if (c != null)
		{
			try {
				c.close();
			}
			catch(final IOException e)
			{
				if (errorMessage != null)
					System.err.println( "ERROR: " + errorMessage + "\nDetails: " + e.getMessage());

				error = e.getMessage();
			}
		}

		return error;
	}

	/**
	 * Appends '-' and the current time in milliseconds, retrying until the name is free, so
	 * /x/go.obo becomes /x/go.obo-<millis> in the same directory. Throws IOException when
	 * File.renameTo reports failure.
	 */
	public static final File renameToUnique( final File src) throws IOException
	{

		final String basePath = src.getAbsolutePath();

		File dst = null;
		do
		{
			final String newPath = basePath + '-' + System.currentTimeMillis();
			dst = new File( newPath);
		}
		while (dst.exists());

		if (src.renameTo( dst))
			return dst;
		else
			throw new IOException(
					"Something went wrong with renaming '" + src.getAbsolutePath() + "' to '" +
							dst.getAbsolutePath() + "'.");
	}

	/**
	 * Deletes dest first because File.renameTo may fail on some platforms when the target exists.
	 * If that delete fails, it returns false without renaming and leaves src in place.
	 */
	public static final boolean replaceFile( final File src, final File dest)
	{

		boolean succeeded = true;
		if (dest.exists())
			succeeded = dest.delete();
		if (! succeeded)
			return false;

		return src.renameTo( dest);
	}

	/**
	 * An already absent file counts as successfully deleted.
	 */
	public static final boolean deleteFile( final File file)
	{

		if (file.exists())
			return file.delete();
		else
			return true;
	}

	public static final String resolveAppPath( final String relativePath)
	{
		return FileUtils.getVersionedAppDir() + relativePath;
	}

	/**
	 * File.createTempFile needs a basePath of at least three characters. The file is created empty
	 * in the app directory, with a generated middle part and the .json suffix.
	 */
	public static final File createTempJsonFile( final String basePath) throws IOException
	{
		return File.createTempFile( basePath, JSON_EXTENSION, new File( FileUtils.getVersionedAppDir()));
	}

	/**
	 * Gzip wraps the raw stream beneath the character writer, so text is encoded and then
	 * compressed. Closing the returned writer closes the whole chain. The platform default charset
	 * is used.
	 */
	public static final BufferedWriter openWriter(
			final String path, final boolean isAppLocal, final CompressionType ct)
					throws IOException
	{

		OutputStream os = openOutputStream( path, isAppLocal);
		if (ct == CompressionType.GZIP_COMPRESSION)
			os = new GZIPOutputStream( os);

		return new BufferedWriter( new OutputStreamWriter( os));
	}

	public static final BufferedReader openReader( final String path, final boolean isAppLocal)
			throws IOException
	{

		final InputStream is = openInputStream( path, isAppLocal);

		return new BufferedReader( new InputStreamReader( is));
	}

	@SuppressWarnings("boxing")
	public static final BufferedReader openCompressedReader(
			final String path, final boolean isAppLocal, final CompressionType ct)
					throws IOException
	{

		InputStream is = openInputStream( path, isAppLocal);
		if (ct == CompressionType.GZIP_COMPRESSION)
		{
			// GZIPInputStream reads the header in its constructor and throws on non-gzip input.
			// The raw stream is closed before rethrowing so it is not left open.
			try {
				is = new GZIPInputStream( is, 8129);
			}
			catch (final IOException e)
			{
				closeQuietly( is, "We couldn't close the InputStream '" + path + "'!");
				throw e;
			}
		}

		return new BufferedReader( new InputStreamReader( is));
	}

	/**
	 * Keeps only the segment after the last '/'; for example, a/b/go.obo maps to
	 * <appdir>data/go/go.obo. A null path, or one ending in '/', yields null.
	 */
	public static final String getGoDataPath( final String basePath)
	{

		final String baseName = lastPathSegment( basePath);
		return ((baseName == null) || baseName.isEmpty()) ?
				null : getVersionedAppDir() + "data/go/" + baseName;
	}

	public static final String getVersionedAppDir()
	{

		return getAppDirForVersion( "3.1.5");
	}

	/**
	 * The directory comes from CyApplicationConfiguration for the ENViz class. It always gets a
	 * trailing separator so callers can append relative paths.
	 */
	public static final String getAppDirForVersion( final String version)
	{

		final CyApplicationConfiguration cfg = org.cytoscape.utils.CyUtils.getServiceRegistrar().getService(
				CyApplicationConfiguration.class);
		final File appDir = cfg.getAppConfigurationDirectoryLocation( ENViz.class);
		return appDir.getPath() + File.separator;
	}

	/**
	 * Builds a sibling of the app directory named after the fully qualified ENViz class; for
	 * example, "cache" gives <parent>/com.telvizo.labs.enviz.ENViz-cache/ with a trailing
	 * separator.
	 */
	public static final String getNamedSubdir( final String name)
	{

		final CyApplicationConfiguration cfg = org.cytoscape.utils.CyUtils.getServiceRegistrar().getService(
				CyApplicationConfiguration.class);
		final File appDir = cfg.getAppConfigurationDirectoryLocation( ENViz.class);
		final String appName = ENViz.class.getName();
		return appDir.getParent() + File.separator +
				appName + '-' + name + File.separator;
	}

	/**
	 * Malformed URLs are rethrown as IOException so callers handle a single exception type. Other
	 * failures from openStream pass through unchanged.
	 */
	public static final InputStream openInputStream( final String filePath, final boolean isAppLocal)
			throws IOException
	{

		final String finalPath = isAppLocal ? (FileUtils.getVersionedAppDir() + filePath) : filePath;
		URL url = null;
		try {
			url = new URL( LSIURLUtils.fileToLocalURL( finalPath));

			return url.openStream();
		}
		catch (final MalformedURLException mue)
		{
			throw new IOException(
					"The URL for the resource '" + finalPath + "' is malformed.\nError: " + mue.getMessage());
		}
	}

	private static OutputStream openOutputStream( final String filePath, final boolean isAppLocal)
			throws IOException
	{

		final String finalPath = isAppLocal ? (FileUtils.getVersionedAppDir() + filePath) : filePath;
		URL url = null;
		try
		{
			url = new URL( LSIURLUtils.fileToLocalURL( finalPath));

			return LSIURLUtils.getOutputStreamFromStringURL( url.toExternalForm());
		}
		catch (final MalformedURLException mue)
		{
			throw new IOException(
					"The URL for the resource '" + finalPath + "' is malformed.\nError: " + mue.getMessage());
		}
	}

	/**
	 * Unlike the other openers, this one opens the path directly rather than through a URL.
	 * FileNotFoundException is rewrapped with the resolved path in its message.
	 */
	public static final FileOutputStream openFileOutput(
			final String filePath, final boolean isAppLocal) throws IOException {

		final String finalPath = isAppLocal ? (FileUtils.getVersionedAppDir() + filePath) : filePath;
		try
		{
			return new FileOutputStream( finalPath);
		}
		catch (final FileNotFoundException fnfe)
		{
			throw new IOException(
					"We couldn't open the file '" + finalPath + "' for output.\nError: " +
							fnfe.getMessage());
		}
	}

	/**
	 * a/b/c.txt gives c.txt; a path without '/' is returned whole; a trailing '/' gives an empty
	 * string.
	 */
	public static final String lastPathSegment( final String urlOrPath)
	{

		if (urlOrPath == null)
			return null;

		final int splitPoint = urlOrPath.lastIndexOf( '/');
		return (splitPoint < 0) ? urlOrPath : urlOrPath.substring( splitPoint+1);
	}

	/**
	 * Entries appear in propNames order, separated by a comma and a newline, with none after the
	 * last; for example, [a, b] gives {"a":1, newline, "b":2}.
	 */
	public static final void writeJsonObject(
			final List<String> propNames, final NetworkView data, final BufferedWriter writer,
			final OnOffSwitch sorting) throws IOException {

		writer.write( '{');
		for (int i = 0; i < propNames.size(); ++i)
		{
			final String pn = propNames.get( i);
			writeJsonEntry( pn, data.get( pn), writer, sorting);
			if (i < (propNames.size()-1))
			{
				writer.write( ',');
				writer.newLine();
			} 
		} 
		writer.write( '}');
	} 

	/**
	 * Strings are quoted and escaped, and NetworkView values write themselves with the same
	 * sorting switch. Anything else, such as a number or Boolean, is written unquoted via
	 * toString.
	 */
	public static final void writeJsonEntry(
			final String key, final Object value, final BufferedWriter writer,
			final OnOffSwitch sorting) throws IOException {

		final String keyString = escapeJsonString( key);
		writer.write( '\"' + keyString + '\"' + ':');
		if (value instanceof String)
			writer.write( '\"' + escapeJsonString( value.toString()) + '\"');
		else if (value instanceof NetworkView)
			((NetworkView)value).writeTo( writer, sorting);
		else
			writer.write( value.toString());
	}

	public static final String escapeJsonString( final String origin)
	{

		final StringBuilder sb = new StringBuilder( origin.length());
		for (int i = 0; i < origin.length(); ++i)
		{
			final char c = origin.charAt( i);
			if ((c == '"') || (c == '\\'))
				sb.append( '\\').append( c);
			else if (c < 0x20)
				sb.append( String.format( "\\u%04x", Integer.valueOf( c)));
			else
				sb.append( c);
		}
		return sb.toString();
	}

	/**
	 * Values for the relative and isAppLocal flags: RELATIVE prefixes the app directory, and
	 * ABSOLUTE uses the path as given.
	 */
	public static final boolean RELATIVE = true;
	public static final boolean ABSOLUTE = false;

	public static final String JSON_EXTENSION = ".json";
	public static final String DATA_DIR = "data";

	/**
	 * copyFile divides the source size by this to get its status step, giving about one update per
	 * percent.
	 */
	public static final long STATUS_STEPS = 100;
}
