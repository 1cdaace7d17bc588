/*
 * Keeps, for each file type, the list of suffixes that a file name of that type may end in, and
 * checks file names against that list.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.lsiutils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each FileType to its accepted suffixes. setSuffixes appends, so repeated calls
 * accumulate and keep duplicates.
 */
public class FileSuffixRegistryImpl implements FileSuffixRegistry {
	private Map suffixesByType;

	FileSuffixRegistryImpl() {
		suffixesByType = new HashMap(5);
	}

	@Override
	public final List getSuffixes(final FileType type) {
		return (List) suffixesByType.get(type);
	}

	@Override
	@SuppressWarnings("all")
	public final void setSuffixes(final FileType type, final String... suffixes) {
		// No suffixes adds nothing and creates no entry, so the type stays unset.
		if (suffixes.length == 0)
			return;

		List suffixesForType = (List) suffixesByType.get(type);
		if (suffixesForType == null) {
			suffixesForType = new ArrayList(suffixes.length);
		}

		for (String suffix : suffixes) {
			suffixesForType.add(suffix);
		}

		suffixesByType.put(type, suffixesForType);
	}

	@Override
	public final boolean hasValidSuffix(final String fn, final FileType type) {
		final List suffixes = getSuffixes(type);
		// The type must have had suffixes set: for an unset type getSuffixes returns null, and
		// iterating it throws NullPointerException.
		for (Object ext : suffixes) {
			// Exact, case-sensitive match of each suffix against the name's suffix after its '.'.
			if (((String) ext).equals(StringUtil.getSuffix(fn, '.')))
				return true;
		}
		return false;
	}

}
