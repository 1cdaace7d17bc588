/*
 * Reads a tab-separated source one row at a time. The first readNextRow call opens the reader from
 * the EnrichmentFile. Each call skips lines with fewer than two tab fields and leaves the last
 * split line in row for getRow.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Pattern;

class TabDelimitedReader {
	private final Pattern tabPattern;
	private BufferedReader reader;
	private String[] row;
	private final EnrichmentFile file;
	private final String fileName;
	final ColumnIndexMap columnIndexMap;

	/**
	 * 
	 * @param columnIndexMap
	 * @param file
	 *            A Source which will provide a BufferedReader for the fileName.
	 * @param fileName
	 *            The name of the file to open for reading.
	 */
	public TabDelimitedReader(ColumnIndexMap columnIndexMap,
			EnrichmentFile file, String fileName) {
		this.columnIndexMap = columnIndexMap;
		// One compiled pattern is reused to split every line.
		this.tabPattern = Pattern.compile("\t");
		this.file = file;
		this.fileName = fileName;
	}

	public final boolean readNextRow() throws IOException {
		openReader();
		String line;
		boolean foundIt = false;
		// At end of input this returns false and row is not cleared. row may then hold a skipped
		// one-field line, such as a blank line split into one empty field.
		do {
			line = reader.readLine();
			if (line == null) {
				break;
			}
			row = tabPattern.split(line);
			if (row.length > 1) {
				foundIt = true;
			}
		} while (!foundIt);
		return foundIt;
	}

	private void openReader() throws IOException {
		if (reader == null) {
			reader = file.getReader(fileName);
		}

	}

	public final void close() {
		FileUtils.closeQuietly(reader, "Couldn't close the B Reader file "
				+ fileName);
	}

	public final String[] getRow() {
		return row;
	}

	public final String getFileName() {
		return fileName;
	}
}
