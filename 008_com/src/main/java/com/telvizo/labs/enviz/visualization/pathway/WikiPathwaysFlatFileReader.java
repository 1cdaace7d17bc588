package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.data.IdNormalizer;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WikiPathwaysFlatFileReader {

	private static final String COMMENT = "#";
	private static final String TAB = "\t";
	private static final String COMMA = ",";
	private static final String DBL_QUOTE = "\"";
	private static final String SPACE = " ";
	private static final String UNDERSCORE = "_";

	public final Map readFlatFile(final String flatFilePath) {
		BufferedReader br = null;
		// create a symbol --> pathway list mappings
		Map result = new HashMap();
		try {
			// Returns a map from the key built by buildKey to a list of pathway ids; a malformed line
			// is skipped, and any other exception stops reading and returns only what was gathered so far.
			br = FileUtils.openDataReader(flatFilePath);

			// pop the header out.
			String currLine = br.readLine();

			// The first line is taken as a header and never parsed, so a file without a header
			// loses its first record.
			currLine = br.readLine();
			while (currLine != null) {
				// prep the line for processing
				currLine = currLine.trim();

				// split the line around tabs.
				String[] tokens = currLine.split(TAB);

				int pathway;

				// Needs at least four tab-separated columns; a shorter line is logged and skipped.
				String key;
				try {
					key = buildKey(tokens);
				} catch (final RuntimeException e) {
					MiscUtils.errorLog("WikiPathwaysFlatFileReader: skipping malformed line: " + e.getMessage());
					currLine = br.readLine();
					continue;
				}
				// initialize the pathway list
				final List pathways = new ArrayList();
				
				// append the column 8 pathways to a new array list
				final List col8Pathways = parseColumn8(tokens);
				// append the column 13 pathways to new array list
				final List nodePathways = appendColumn13(tokens, col8Pathways);
				// note the size of the pathway list
				pathway = nodePathways.size();

				// only add nodes with at least one pathway
				if (pathway != 0) {
					// A repeated key replaces the earlier line's pathway list instead of merging
					// with it.
					result.put(key, nodePathways);
				}

				// readline
				currLine = br.readLine();
			}
		} catch (final Exception e) {
			System.out.println("Error parsing wikipathways flatfile. " + "Error was: " + e.getMessage());
			e.fillInStackTrace();
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (final IOException ex2) {
					MiscUtils.errorLog("WikiPathwaysFlatFIleReader: Couldn't close the BufferedReader!");
					ex2.fillInStackTrace();
					ex2.printStackTrace();
				}
			}
		}

		return result;
	}

	private boolean isComment(final String str) {
		return str.startsWith(COMMENT);
	}
    
     private String buildKey(final String[] tokens) {
		// grab the display name, xref, and pathway url/id from the given tokens.
		final String displayName = stripQuotes(tokens[0].trim()).replaceAll(SPACE, UNDERSCORE);
		final String xref = IdNormalizer.INSTANCE.normalize(tokens[1], true);
		final String pathwayId = pathwayIdFrom(tokens[3]);

		// format the key as NormalizedXref_DisplayName_PathwayID
		return "" + xref + '_' + displayName + '_' + pathwayId;
	}
    
    private String pathwayIdFrom(final String pathwayUrl) {
		// grab everything after the last ':'
		final String urlStrCpy = pathwayUrl.trim();
		final int lastIdx = urlStrCpy.lastIndexOf(':');
		// there was no ':'?
		if (lastIdx < 0) {
			// Throws when the url has no ':'; "x:WP42" gives "WP42".
			MiscUtils.throwIllegalArgumentException(
					"getPathwayID() was given a pathway url/id with no ':' separator!");
		}
		// A trailing ':' yields an empty id.
		return urlStrCpy.substring(lastIdx + 1);
	}

    
    private List parseColumn8(final String[] tokens) {
		final List comIdx = new ArrayList();

		// check for early exit (short circuit)
		int col8 = 8;
		if (tokens.length <= col8) {
			return comIdx;
		}

		final String rawCol8 = tokens[col8];
		if (rawCol8 == null) {
			return comIdx;
		}

		// several pathways are listed in column 8, separated by commas
		final String strippedCol8 = stripQuotes(rawCol8);
		final String[] commaTokens = strippedCol8.split(COMMA);

		if (commaTokens != null) {
			for (final String pathwayStr : commaTokens) {
				// Entries starting with "#" are skipped here; column 13 entries are added without
				// this check.
				if (isComment(pathwayStr)) {
					continue;
				}
				comIdx.add(pathwayStr);
			}
		}

		return comIdx;
	}
    
    /**
     * Adds to the list it is given and returns that same list.
     */
    private List appendColumn13(final String[] tokens, final List output) {

		// early exit short circuit.
		int col13 = 13;
		if (tokens.length <= col13) {
			return output;
		}

		final String rawCol13 = tokens[col13];
		if (rawCol13 == null) {
			return output;
		}

		final String strippedCol13 = stripQuotes(rawCol13);
		final String[] split = strippedCol13.split(COMMA);

		if (split != null) {
			for (final String pathwayStr : split) {
				output.add(pathwayStr);
			}
		}
		return output;
	}

    
    private String stripQuotes(String stripThisStr) 
    {			
        // Removes at most one quote from each end, so "\"a\"" becomes "a" and a lone "\"" becomes
        // empty.
        if (stripThisStr.startsWith(DBL_QUOTE)) {
            stripThisStr = stripThisStr.substring(1);
        }
        if (stripThisStr.endsWith(DBL_QUOTE)) {
            stripThisStr = stripThisStr.substring(0, stripThisStr.length() - 1);
	}
        return stripThisStr;
    }
}
