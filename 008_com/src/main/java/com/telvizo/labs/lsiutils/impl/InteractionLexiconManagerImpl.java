package com.telvizo.labs.lsiutils.impl;

import com.telvizo.labs.lsiutils.InteractionLexiconManager;
import com.telvizo.labs.lsiutils.LSIURLUtils;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * InteractionLexiconManagerImpl defines methods that manage interaction lexicons.
 * See the InteractionLexiconManager for information about how this class is used.
 * 
 */
public class InteractionLexiconManagerImpl extends LexiconManagerImpl
implements InteractionLexiconManager
{
    /**
     * Lower-cased lexicon name -> list of entries. Lexicons that failed to load have no key.
     */
    private Map lexicons;
    
    public static final String INTERACTION_LEXICON_MAP_LOC =
        "data/interaction-lexicon-map.txt";
    
    /**
     * Returns the location of the interaction-lexicon map, relative to the
     * installation root.
     */
    @Override
    public final String getRelativeLexiconMapLocation() {
        return INTERACTION_LEXICON_MAP_LOC;
    }
    
    /**
     * Initializes the manager.
     */
    public final boolean initialize(final String lexiconMapLoc,
            final String resourceBase)
    {
        final boolean success = readLexiconMap(lexiconMapLoc, resourceBase,
                "interaction");
        if (!success) {
            return false;
        }
        // Every listed lexicon file is read here at once, not on first use.
        this.lexicons = buildLexicons(primGetLexiconMap());
        return true;
    }
    
    /**
     * Returns the interaction lexicon associated with the given name.
     * @param lexiconName
     * @return a list of lexicon interaction word (verb) stems.
     */
    public final List getLexicon(final String lexiconName) {
        checkState("getLexicon");

        if (lexiconName == null) {
            return null;
        }
        
        // Map keys are lower-case, so lookup ignores case. An unknown name returns null.
        String name = lexiconName.toLowerCase();
        List l = (List) this.lexicons.get(name);
        
        // The stored list is returned, so changes by the caller affect later lookups.
        return l;
    }
    
    /** Builds the lexicons using the internal lexicon map. */    
    private Map buildLexicons(final Map lexMap) {
        Iterator it = lexMap.entrySet().iterator();
        Map lexes = new HashMap();
        Map.Entry entry = null;
        String lexiconName;
        String lexiconFile;
        List l = null;
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            lexiconName = (String) entry.getKey();
            lexiconFile = (String) entry.getValue();
            // A lexicon that cannot be read is left out of the result rather than failing the
            // whole build.
            l = loadLexicon(lexiconName, lexiconFile);
            if (l != null) {
                lexes.put(lexiconName, l);
            }
        }
        return lexes;
    }

    /**
     * Builds a list of lexicon entries from the given file data.
     * @param lexiconName the name of the lexicon (e.g. 'HUMAN').
     * @param lexiconFile the data file, or URL, that contains the lexicon.
     * @return the lexicon entries, or null if the lexicon could not be read.
     */
    private List loadLexicon(final String lexiconName, final String lexiconFile)
    {
        if (lexiconName == null || lexiconFile == null) {
            return null;
        }

        Reader reader = LSIURLUtils.getReader(lexiconFile, false, true);
        if (reader == null) {
            return null;
        }

        final BufferedReader buff = new BufferedReader(reader);
        final List l = new ArrayList();
        try {
            String line = null;
            int idx = 0;
            while ((line = buff.readLine()) != null) {
                // Text from '%' on is dropped; lines starting with '%' are skipped.
                idx = line.indexOf('%');
                // Text before '%' is kept untrimmed, e.g. "bind %note" gives "bind ". A line
                // starting with '%' adds nothing. A line without '%' is added whole.
                if (idx > 0) {
                    String lemma = line.substring(0, idx);
                    l.add(lemma);
                } else if (idx < 0) {
                    l.add(line);
                }
            }

            return l;
        } catch (IOException e) {
            MiscUtils.errorLog("Got an IOException while reading the contents of "
                    + "the interaction lexicon '" + lexiconFile + "'.");
            // Returning null makes buildLexicons omit this lexicon.
            return null;
        } finally {
            try {
                if (buff != null) {
                    buff.close();
                }
            } catch (IOException e) {
                MiscUtils.errorLog("InteractionLexiconManagerImpl.loadLexicon: "
                        + "Couldn't close the BufferedReader!");
                e.fillInStackTrace();
                e.printStackTrace();
            }
        }
    }
}
