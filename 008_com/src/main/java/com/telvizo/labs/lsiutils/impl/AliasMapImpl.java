/*
 * Builds a lookup from a tab-separated aliases file, where each line holds a formal name followed
 * by its aliases. createAliasMap fills a new instance through loadAliases and returns null if
 * loading fails. Each formal name is the map key, and its value is a list of names: first the
 * formal name itself (quoted if it contains whitespace and quoting is on), then its aliases, with
 * no duplicates. getAliases and toString only read that map.
 */
package com.telvizo.labs.lsiutils.impl;

import com.telvizo.labs.lsiutils.AliasMap;
import com.telvizo.labs.lsiutils.LSIURLUtils;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/** AliasMapImpl is an implementation of the AliasMap interface. */
public class AliasMapImpl extends HashMap implements AliasMap {
    
    private static final long serialVersionUID = 5486575718795089470L;

    /**
     * Matches any single whitespace character; find() is used, so one space, tab or newline
     * anywhere in the formal name is enough to trigger quoting.
     */
    private static final Pattern whitespacePattern = Pattern.compile("\\s");
    
    /**
     * Creates and returns a newly-initialized AliasMap, given an aliases file.
     * @param aliasesFile the aliases file to build the AliasMap from.
     * @return the created AliasMap, or null if the file could not be loaded.
     */
    public static final AliasMap createAliasMap(
            final String aliasesFile,
            final boolean translateAliases,
            final boolean quoteAndTokenize)
    {
        AliasMapImpl am = new AliasMapImpl();
        // A partly read map is discarded: on any failure the caller gets null, not the entries
        // loaded so far.
        boolean status = am.loadAliases(aliasesFile, translateAliases, quoteAndTokenize);
        return status ? (AliasMap) am : null;
    }

    /**
     * Loads the given aliases file into the AliasMap. This method returns true
     * on success and false on failure.
     */
    private boolean loadAliases(
            final String aliasesFile,
            final boolean translateAliases,
            final boolean quoteAndTokenize)
    {
        if (aliasesFile == null) {
            return false;
        }
        
        // The reader is opened from a path or URL and may be null; that case returns false before
        // a BufferedReader is wrapped around it.
        Reader reader = LSIURLUtils.getReader(aliasesFile, false, true);
        if (reader == null) {
            return false;
        }
        
        BufferedReader buff = new BufferedReader(reader);
        try {
            String line = null;
            while ((line = buff.readLine()) != null) {
                line = line.trim();

                // Lines are trimmed first, so indented comments and whitespace-only lines are also
                // skipped.
                if (line.startsWith("#") || line.length() == 0) {
                    continue;
                }

                String[] tokens = line.split("\t");
                int len = tokens.length;
                String formalName = tokens[0];

                if (len == 0) {
                    continue;
                }

                // Only the formal name is trimmed; alias columns keep any spaces around them.
                formalName = formalName.trim();

                if (translateAliases) {
                    formalName = formalName.toLowerCase();
                }

                // A list already stored for this formal name is reused, so repeated formal names
                // on several lines merge into one list.
                List aliases = (List) this.get(formalName);

                if (aliases == null) {
                    aliases = new ArrayList();
                }
                
                // If the user set "quoteAndTokenize" to "true", then a
                // formal name that contains whitespace is quoted.
                String mappedName = formalName;
                if (quoteAndTokenize && whitespacePattern.matcher(formalName).find()) {
                    // Quoting applies only to the list entry; the key stays unquoted. For example,
                    // formal name "a b" is stored under key a b with first entry "a b" in quotes.
                    mappedName = '"' + formalName + '"';
                }

                if (!aliases.contains(mappedName)) {
                    aliases.add(mappedName);
                }

                for (int i = 1; i < len; ++i) {
                    String alias = tokens[i];

                    if (translateAliases) {
                        alias = alias.toLowerCase();
                    }

                    if (!aliases.contains(alias)) {
                        aliases.add(alias);
                    }
                }

                this.put(formalName, aliases);
            }
            // Success does not require any entries; a file of only comments yields an empty map.
            return true;
        } catch (IOException e) {
            MiscUtils.errorLog("Got an IOException while reading the contents of "
                    + "the aliases file '" + aliasesFile + "'.");
            return false;
        } finally {
            try {
                if (buff != null) {
                    // Closing happens after both the normal return and the IOException path.
                    buff.close();
                }
            } catch (IOException e) {
                MiscUtils.errorLog("AliasMapImpl.loadAliases: "
                        + "Couldn't close the BufferedReader!");
                e.fillInStackTrace();
                e.printStackTrace();
            }
        }
    }

    public final List getAliases(final String formalName) {
        // Lookup is exact and case-sensitive, so when aliases were lower-cased the caller must
        // pass a lower-cased name; unknown names give null.
        return (List) this.get(formalName);
    }

    /** Returns a String-representation of the stored fields. */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        // Entries come out in HashMap order, with aliases separated by spaces and no separator
        // between entries.
        Iterator it = this.keySet().iterator();

        while (it.hasNext()) {
            String formalName = (String) it.next();
            List aliases = (List) this.get(formalName);
            sb.append("formalName: ").append(formalName).append(" aliases: ");

            Iterator it2 = aliases.iterator();
            while (it2.hasNext()) {
                sb.append(((String) it2.next()) + " ");
            }
        }

        return sb.toString();
    }
}
