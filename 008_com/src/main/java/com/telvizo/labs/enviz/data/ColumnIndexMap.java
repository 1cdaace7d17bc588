/*
 * Builds a lookup from column names to column numbers, using the first two multi-field rows of the
 * UpperB file of an EnrichmentFile. load wraps that file in a TabDelimitedReader. loadFromReader
 * reads a row of names and then a row of numbers, checking the task's cancel flag after each read.
 * putIndices pairs the two rows position by position into indexByName, and count answers lookups
 * from it. Read failures are shown through MessageDialogs.showStatus instead of being thrown, and
 * the reader is closed on every exit from loadFromReader.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.ProgressListener;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.MessageDialogs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ColumnIndexMap implements StatisticsSource {
	/**
	 * Maps each name (String) to its column number (Integer). Only putIndices fills it, and a
	 * repeated name keeps the number from its last column.
	 */
	private Map indexByName = new HashMap();

	/**
	 * Looks up the file's column number for the given name.
	 * 
	 * @param name
	 * @return column number from this data file or -1 if the name is not
	 *         known.
	 */
	@Override
	public final int count(String name) {
		// A name that was never loaded gives null here, which becomes -1 below.
		Integer index = (Integer) indexByName.get(name);
		if (index == null) {
			return -1;
		}
		return index.intValue();
	}

	@Override
	public final void load(EnrichmentFile source, ProgressListener statusBar)
			throws CopyHaltedException {
		TabDelimitedReader wrapper = new TabDelimitedReader(ColumnIndexMap.this,
				source, source.getUpperBFileName());
		loadFromReader(wrapper, statusBar);
	}

	private void loadFromReader(TabDelimitedReader tabDelimited,
			ProgressListener statusBar) throws CopyHaltedException {
		try {
			// Read the row of names
			tabDelimited.readNextRow();
			// CopyHaltedException is not caught in this method, so cancelling stops the load once
			// the finally block has closed the reader.
			if (statusBar.getTask().isCancelled()) {
				throw new CopyHaltedException();
			}
			String[] name = tabDelimited.getRow();
			// Read column #s
			if (!tabDelimited.readNextRow()) {
				IOException e = new IOException(
						"Missing 2nd line of B values!");
				MessageDialogs.showStatus("Failed to read from 'B' file '"
						+ tabDelimited.getFileName()
						+ "' Details: missing 2nd line of B values!"
						+ e.getMessage());
				return;
			}
			if (statusBar.getTask().isCancelled()) {
				throw new CopyHaltedException();
			}
			String[] cols = tabDelimited.getRow();

			// The counts must match so that every name has a number at the same position.
			if (cols.length != name.length) {
				throw new IOException("Found a row starting with " + cols[0]
						+ " whose number of columns (" + cols.length
						+ ") doesn't match the zeroth row's number of columns ("
						+ name.length + ")!");
			} else {
				putIndices(cols, name);
			}
		} catch (IOException e) {
			MessageDialogs.showStatus("Failed to read from 'B' file '"
					+ tabDelimited.getFileName() + "' Details: "
					+ e.getMessage());
		} finally {
			tabDelimited.close();
		}
	}

	private void putIndices(String[] cols, String[] name) {
		// Column 0 is skipped. For example, names "id\tA\tB" and numbers "row\t3\t7" give A→3 and
		// B→7.
		for (int index = 1; index < cols.length; index++) {
			Integer num = Integer.parseInt(cols[index]);
			indexByName.put(name[index], num);
		}
	}
}
