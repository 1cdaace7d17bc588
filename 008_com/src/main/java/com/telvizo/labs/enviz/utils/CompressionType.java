/*
 * Lists the compression modes that the FileUtils readers, writers and copyFile accept.
 * GZIP_COMPRESSION wraps the streams in java.util.zip gzip streams.
 */
package com.telvizo.labs.enviz.utils;

import java.util.HashMap;
import java.util.Map;

public enum CompressionType
{

	GZIP_COMPRESSION, NO_COMPRESSION;

	public static final CompressionType[] copyValues() { return values().clone(); }


	private static final Map<String, CompressionType> byName = new HashMap<String, CompressionType>( 6);
	static {
		for (final CompressionType item : copyValues())
			byName.put( item.toString(), item);
	}

}
