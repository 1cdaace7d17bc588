package com.telvizo.labs.lsiutils.impl;

import com.telvizo.labs.lsiutils.LSIURLUtils;
import com.telvizo.labs.lsiutils.LexiconManager;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LexiconManagerImpl provides the base-class behavior for classes that
 * manage lexicons.
 * 
 */
public abstract class LexiconManagerImpl implements LexiconManager {

    /** Returns the relative location of the lexicon map, e.g. 'data/my-map.txt'. */  
    public abstract String getRelativeLexiconMapLocation();

    /** Lower-cased lexicon name -> lexicon location; set by readLexiconMap. */
    private Map lexiconMap;
    
    /** Sorted lexicon names; set by readLexiconMap. */
    private List lexiconNames;

    /**
     * Reads the lexicon map from the given location.
     * @param lexiconMapLoc the location of the lexicon map.
     * @param resourceBase the prefix prepended to each lexicon location.
     * @param lexiconTypeName the lexicon type, used in error messages.
     * @return true if the map was read.
     */
    public boolean readLexiconMap(
            final String lexiconMapLoc, 
            final String resourceBase,
            final String lexiconTypeName)
    {        
        // First, read the map contained in 'lexiconMapLoc', which should be a
        // lexicon-map that follows the format:
        //     Lexicon_Name\trelative/location/of/lexicon/file.txt
        // e.g.
        //     Human   data/lexicons/human.ls
        
        final Reader reader = LSIURLUtils.getReader(
                lexiconMapLoc, false, true);
        // A missing map returns false before any field is touched, so earlier state stays in
        // place.
        if (reader == null) {
            return false;
        }
        
        final Map lexMap = new HashMap();
        final List lexNames = new ArrayList();
        
        final BufferedReader buff = new BufferedReader(reader);
        try {
            String line = null;
            String[] tokens;
            String lexName = null;
            String lexLoc = null;
            // Counts every line, including comment and rejected lines, so the numbers in messages
            // match the file.
            int lineNo = 0;
            line = buff.readLine();
            while (line != null) {
                ++lineNo;
                line = line.trim();
                // Each skip path must read the next line before continue, or the loop would repeat
                // the same line forever.
                if (line.startsWith("#")) {
                    line = buff.readLine();
                    continue;
                }

                tokens = line.split("\t");
                // Exactly one tab is allowed per line. A blank line, a space-separated line or one
                // with a third column is logged and skipped.
                if (tokens.length != 2) {
                    MiscUtils.errorLog("Found line:\n" + line
                            + "\n with " + tokens.length + " columns versus 2. "
                            + "Ignoring line.");
                    line = buff.readLine();
                    continue;
                }
               
                // The lines here follow the format:
                // Lexicon_Name\trelative/location/of/lexicon_file.txt
                lexName = tokens[0].trim();
                lexLoc = tokens[1].trim();
                if (lexName.length() == 0) {
                    MiscUtils.errorLog("Found empty " + lexiconTypeName
                            + " lexicon name on line"
                            + lineNo + " of '" + lexiconMapLoc + ".");
                    line = buff.readLine();
                    continue;
                }
                if (lexLoc.length() == 0) {
                    MiscUtils.errorLog("Found empty " + lexiconTypeName
                            + " lexicon location"
                            + " on line" + lineNo + " of '" + lexiconMapLoc + ".");
                    line = buff.readLine();
                    continue;
                }
                
                // Map keys are lower-case so lookups ignore case. A name repeated in another case
                // overwrites the earlier location, but both spellings stay in the name list.
                lexName = lexName.toLowerCase();

                // Plain concatenation, so resourceBase must end with a separator, e.g. "/opt/app/"
                // + "data/lexicons/human.ls".
                lexMap.put(lexName, resourceBase + lexLoc);
                
                // The name list keeps the original spelling for display.
                lexNames.add(tokens[0].trim());
                
                line = buff.readLine();
            }
        } catch (IOException e) {
            MiscUtils.errorLog("Got an IOException while reading the contents "
                    + "of the " + lexiconTypeName + " lexicon map in '"
                    + lexiconMapLoc + "'.");
            return false;
        } finally {
            try {
                if (buff != null) {
                    buff.close();
                }
            } catch (IOException e) {
                MiscUtils.errorLog("LexiconManagerImpl.readLexiconMap: "
                        + "Couldn't close the BufferedReader!");
                e.fillInStackTrace();
                e.printStackTrace();
            }
        }
        
        // Fields are assigned only after a full read. On IOException the previous map and names
        // remain.
        this.lexiconMap = lexMap;
        // Sorting is case-sensitive String order, so "Human" sorts before "human".
        Collections.sort(lexNames);
        this.lexiconNames = lexNames;
        
        return true;
    }
    
    /**
     * Returns the internal classes' lexicon -> location of lexicon map.
     */
    public Map getLexiconMap() {
        checkState("getLexiconMap");
        // Returns the internal map itself, not a copy.
        return this.lexiconMap;
    }

    /** Returns the internal lexicon -> lexicon-file map. */
    protected final Map primGetLexiconMap() {
        return this.lexiconMap;
    }

    /** Returns the list of loaded lexicon names. */
    public List getLexiconNames() {
        checkState("getLexiconNames");
        return this.lexiconNames;
    }
    
    /** Returns the internal list of lexicon names. */
    protected final List primGetLexiconNames() {
        return this.lexiconNames;
    }
    
    /**
     * Checks to see if the manager is in a valid, usable state.
     * 
     * @param methodName the name of the method that was just called.
     */
    protected final void checkState(final String methodName) {
        // Only lexiconMap is tested. A successful readLexiconMap, even of an empty file, passes
        // this check.
        if (this.lexiconMap == null) {
            MiscUtils.throwIllegalStateException("Attempted to call '"
                    + methodName + "' before 'initialize()' was "
                    + "called, or 'initialize()' failed.");
        }
    }
}
