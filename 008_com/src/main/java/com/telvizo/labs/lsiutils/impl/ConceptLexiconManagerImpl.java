package com.telvizo.labs.lsiutils.impl;

import com.telvizo.labs.lsiutils.ConceptLexiconManager;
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
 * ConceptLexiconManagerImpl defines methods that manage concept lexicons. See
 * the ConceptLexiconManager interface for information about how this class is
 * used.
 * 
 */
public class ConceptLexiconManagerImpl extends LexiconManagerImpl
implements ConceptLexiconManager
{
    /** Maps each lower-cased alias to its lower-cased formal name. */
    private Map aliasToFormalName = new HashMap();
    /** Inverted alias map: formal name -> list of aliases. */
    private Map formalNameToAliases = new HashMap();
    /** True when formalNameToAliases needs to be rebuilt. */
    private boolean aliasesChanged = false;
    /** Maps lower-cased lexicon names to their original spelling. */
    private Map lexiconNameByLowerCase;    
    /**
     * The lexicon name in its original spelling, e.g. "Human". It is null until setConceptLexicon
     * succeeds.
     */
    private String conceptLexiconKey;

    public static final String CONCEPT_LEXICON_MAP_LOC =
        "data/concept-lexicon-map.txt";
    
    /**
     * Returns the location of the concept-lexicon map, relative to the
     * installation root.
     */
    @Override
    public final String getRelativeLexiconMapLocation() {
        return CONCEPT_LEXICON_MAP_LOC;
    }
    
    /**
     * Initializes the manager.
     * 
     * @param aliasesFile the location (path, URL, file) of the concept-lexicon
     * map to use.
     * @param resourceBase the resource base, most likely the installation
     * directory.
     * @param defaultOrganismType the default organism type, e.g. 'human'.
     */
    public final boolean initialize(
            final String aliasesFile,
            final String resourceBase,
            final String defaultOrganismType)
    {
        // Load the actual concept lexicon map declaration.
        boolean success = readLexiconMap(
                aliasesFile, resourceBase, "concept");
        if (!success) {
            return false;
        }
        
        // Remember the original spelling of each lexicon name, then load the
        // default lexicon.
        lexiconNameByLowerCase = new HashMap();

        // Relies on readLexiconMap having set the name list. Lower-case keys let setConceptLexicon
        // recover the spelling, e.g. "human" -> "Human".
        final List l = primGetLexiconNames();
        for (final Iterator it = l.iterator(); it.hasNext();) {
            final String lName = (String) it.next();
            lexiconNameByLowerCase.put(lName.toLowerCase(), lName);
        }
        
        // Initialization fails if the default organism type is null or not in the lexicon map.
        return setConceptLexicon(defaultOrganismType);
    }

    public final boolean containsAlias(final String key) {
        checkState("containsAlias");
        // Stored keys are all lower-case, so the key is lower-cased before the lookup.
        return (key != null && aliasToFormalName.containsKey(key.toLowerCase()));
    }
    
    /** The same as containsAlias. */
    public final boolean containsKey(Object key) {
        // A non-String key throws ClassCastException.
        return containsAlias((String) key);
    }    
    /**
     * Adds the given list of names to the AliasHashtable.
     * 
     * @param lst the list of names to add; each name is mapped to itself.
     */
    public final void addToHashtable(final List lst) {
        addAliases(lst);
    }

    public final void addAliases(final List lst) {
        addAliases(lst, false);
    }

    /**
     * Adds a list of names to the internal AliasHashtable.
     * 
     * @param lst the list of names to add; each name is mapped to itself.
     * @param override if true, then existing entries are overridden by new
     * ones.
     */
    public final void addToHashtable(final List lst, final boolean override) {
        addAliases(lst, override);
    }
    
    /**
     * Adds a list of names to the AliasHashtable, where each name is mapped to
     * itself as a formal name.
     * @param lst the list of names to add.
     * @param override if true, then existing entries are overridden.
     */
    public final void addAliases(final List lst, final boolean override) {
        checkState("addAliases");
        
        if (lst == null) {
            return;
        }
        
        for (int i = 0; i < lst.size(); ++i) {
            String formalName = (String) lst.get(i);
            if (formalName == null) {
                MiscUtils.throwIllegalArgumentException("ConceptLexiconManagerImpl.addAliases(): The "
                        + "one of the 'lst' elements was null!");
            }
            formalName = formalName.toLowerCase();
            
            // We ignore entries that are only 1-character long.
            if (formalName.length() >= 2
                    && (override || !aliasToFormalName.containsKey(formalName)))
            {
                // Without override the first mapping of a name wins; with it the name maps to
                // itself even if it was an alias of another formal name.
                aliasToFormalName.put(formalName, formalName);
                // Marks the inverted map as stale; getAliases rebuilds it on its next call.
                this.aliasesChanged = true;
            }
        }
    }
    
    /**
     * Adds the given alias and formal name to the internal AliasHashtable.
     * 
     * @param alias the alias to add
     * @param formalName the formal name that the alias maps to
     */
    public final void addToHashtable(final String alias,
            final String formalName, final boolean override)
    {
        addAlias(alias, formalName, override);
    }

    public final void addAlias(
            final String alias,
            final String formalName,
            final boolean override)
    {
        checkState("addAlias");

        if (alias == null || formalName == null) {
            MiscUtils.throwIllegalArgumentException("ConceptLexiconManagerImpl.addAlias(): "
                    + "The 'alias' or 'formalName' given was null!");
        }
        
        String al = alias.toLowerCase();
        String fn = formalName.toLowerCase();

        // We ignore entries that are only 1-character long.
        if (al.length() < 2 || fn.length() < 2) {
            return;
        }

        // First add the current alias -> formal name mapping.
        if (override || !aliasToFormalName.containsKey(al)) {
            // Without override, a later mapping for an existing alias is ignored.
            aliasToFormalName.put(al, fn);
            this.aliasesChanged = true;
        }

        // Then add the current formal name to be an alias for itself.
        if (!aliasToFormalName.containsKey(fn)) {
            aliasToFormalName.put(fn, fn);
            this.aliasesChanged = true;
        }
    }

    public final void addToHashtable(final String alias, final String formalName)
    {
        addAlias(alias, formalName);
    }
    
    public final void addAlias(final String alias, final String formalName) {
        addAlias(alias, formalName, false);
    }
    
    /**
     * Returns the formal name associated with the given alias. If no such
     * formal name exists, the lower-cased alias is returned.
     * 
     * @param alias the alias to use.
     */
    public final String resolveName(final String alias) {
        return getFormalName(alias);    
    }
    
    /**
     * Returns the formal name associated with the given alias. If no such
     * formal name exists, the lower-cased alias is returned.
     * 
     * @param alias the alias to use.
     */
    public final String getFormalName(final String alias) {
        checkState("getFormalName");

        String name = alias;
        if (this.aliasToFormalName != null) {
            // Unknown aliases fall back to the lower-cased input, e.g. "BRCA1" -> "brca1".
            name = (String) this.aliasToFormalName.get(alias.toLowerCase());
            if (name == null)
                name = alias.toLowerCase();
        }
        return name;
    }

    /**
     * Creates the list of aliases for each formal name in the alias map and
     * stores that in the formalNameToAliases field; => sets up the inverted
     * HashMap. We do this so that when the getAliases method is called, we
     * can just do a lookup in the form-> alias map instead of going through
     * the whole alias table to find the matches.
     */
    public final void setUpAliases() {
        // The map is rebuilt from scratch, so every alias ends up in exactly one list, keyed by
        // its formal name. List order follows HashMap iteration, not file order.
        this.formalNameToAliases.clear();

        if (this.aliasToFormalName != null) {
            Iterator it = this.aliasToFormalName.keySet().iterator();
            while (it.hasNext()) {
                String alias = (String) it.next();
                String formalName = (String) this.aliasToFormalName.get(alias);
                if (this.formalNameToAliases.containsKey(formalName)) {
                    // Add the alias to the current list of formal name -> alias
                    // mapping entries.
                    List aliases = (List) this.formalNameToAliases.get(formalName);
                    if (!aliases.contains(alias)) {
                        aliases.add(alias);
                        this.formalNameToAliases.put(formalName, aliases);
                    }
                } else {
                    // Create a list with one element in it: the current alias.
                    List aliases = new ArrayList();
                    aliases.add(alias);
                    this.formalNameToAliases.put(formalName, aliases);
                }
            }
        }
        this.aliasesChanged = false;
    }

    /**
     * Returns a list of aliases of the formal name of the given query. If no
     * such list exists, a list holding the lower-cased query is returned.
     * 
     * @param query the name to return aliases for.
     */
    public final List getAliases(final String query) {
        checkState("getAliases");

        // The rebuild is lazy, so a batch of addAlias calls pays for one rebuild rather than one
        // per call.
        if (this.aliasesChanged) setUpAliases();
        
        // getFormalName lower-cases the query, so lookups ignore case.
        String formalName = getFormalName(query);
        // A found list is the stored one. Changes by the caller persist until the next rebuild.
        List aliases = (List) this.formalNameToAliases.get(formalName);

        // An unknown query yields a new list holding only itself, e.g. "XYZ" -> ["xyz"].
        if (aliases == null || aliases.size() < 1) {
            aliases = new ArrayList();
            aliases.add(query.toLowerCase());
        }

        return aliases;
    }

    /**
     * Returns a list of all names in the alias map - the formal names AND
     * the aliases.
     */
    public final List getAllNames() {
        checkState("getAllNames");

        final Iterator it = this.aliasToFormalName.keySet().iterator();
        final List names = new ArrayList();
        while (it.hasNext())
            names.add(it.next());
        return names;
    }

    public final List getAllMultiWordNames() {
        return getAllMultiWordAliases();
    }
    
    /**
     * Returns a list of the names in the alias map - the formal names AND the
     * aliases - that contain spaces, parens, brackets or braces.
     */
    public final List getAllMultiWordAliases() {
        checkState("getAllMultiWordAliases");

        final Iterator it = this.aliasToFormalName.keySet().iterator();
        final List multiWordAliases = new ArrayList();
        while (it.hasNext()) {
            final String entry = (String) it.next();

            // Look for Strings that contain spaces, parens, brackets or
            // braces.
            if ((entry.indexOf(" ") > -1) ||
                (entry.indexOf("(") > -1) ||
                (entry.indexOf("{") > -1) ||
                (entry.indexOf("[") > -1 )) {
                multiWordAliases.add(entry);
            }
        }
        
        return multiWordAliases;
    }

    /** Synonymous with getConceptLexiconName. */
    public final String getOrganismType() {
        return getConceptLexiconName();
    }

    /**
     * Returns the concept lexicon name, e.g. HUMAN, currently set to be used
     * by the aliaser.
     */
    public final String getConceptLexiconName() {
        return this.conceptLexiconKey;
    }

    /**
     * Reloads the current lexicon. Returns false if no lexicon is set or the
     * reload fails.
     */
    public final boolean resetLexicon() {
        if (this.conceptLexiconKey == null)
            return false;

        // Mark the inverted alias map for rebuilding.
        this.aliasesChanged = true;
        // Forcing aliasesChanged ensures the inverted map is rebuilt even if nothing else marks it
        // stale.
        return useLexicon(this.conceptLexiconKey);
    }

    /**
     * Sets the concept lexicon to be used by the aliaser to the given one, i.e.
     * calling useLexicon using this key. Returns true if it succeeds.
     */
    public final boolean setOrganismType(final String newType) {
        return setConceptLexicon(newType);
    }

    /**
     * Sets the concept lexicon to be used by the aliaser to the given one, i.e.
     * calling useLexicon using this key. Returns true if it succeeds.
     */
    public final boolean setConceptLexicon(final String newType) {
        checkState("setConceptLexicon");

        if (newType == null) {
            return false;
        }
        
        // All of the entries in the aliasHashtable are converted to
        // lower-case, so all lookups must be done in lower-case. 
        String organismType = newType.toLowerCase();

        // Find the correct lexicon to use.
        final Map hash = primGetLexiconMap();
        // Lexicon map keys are lower-cased by readLexiconMap, so lookups use the lower-cased type.
        if (!hash.containsKey(organismType)) {
            return false;
        }

        // If the given new type is the same as the current one, we return true.
        if (this.conceptLexiconKey != null
                && this.conceptLexiconKey.toLowerCase().equals(organismType))
        {
            return true;
        }

        // Stores the original spelling from the name map, so getConceptLexiconName returns e.g.
        // "Human" even when given "HUMAN".
        final String newKey = (String) this.lexiconNameByLowerCase.get(organismType);
        if (!useLexicon(newKey)) {
            return false;
        }
        this.conceptLexiconKey = newKey;
        this.aliasesChanged = true;
        
        return true;
    }

    /**
     * Builds the concept lexicon from the given file, clearing out the contents
     * of aliasHashtable before doing so.
     * 
     * @param key the name of the lexicon to load.
     * @return true if successful.
     */
    public final boolean useLexicon(final String key)
    {
        // Get the given lexicon data source.
        if (key == null || primGetLexiconMap() == null) {
            return false;
        }
        
        // The key is lower-cased, so both original and lower-case names are accepted.
        final String lexicon = (String) primGetLexiconMap().get(key.toLowerCase());
        if (lexicon == null)
            return false;
        final Reader reader = LSIURLUtils.getReader(lexicon, false, true);
        if (reader == null)
            return false;
        
        final BufferedReader buff = new BufferedReader(reader);
        try {
            String line = null;
            // Clearing happens only after the reader has opened, so a missing file leaves the old
            // entries. Once reading starts, aliases added by addAlias are discarded.
            this.aliasToFormalName.clear();
            String[] tokens;
            while ((line = buff.readLine()) != null) {
                tokens = line.trim().split("\t");
                int len = tokens.length;
                if (len > 0) {
                    tokens[0] = tokens[0].toLowerCase();
                    // A formal name is put unconditionally and has no length check. A name that an
                    // earlier line had as an alias is remapped to itself.
                    this.aliasToFormalName.put(tokens[0], tokens[0]); 
                    this.aliasesChanged = true;
                }
                for (int i = 1; i < len; ++i) {
                    // The first column is the formal name; the following
                    // columns are its aliases.
                    tokens[i] = tokens[i].toLowerCase();
                    // We ignore entries that are only 1-character long.
                    if (tokens[i].length() >= 2
                            && !this.aliasToFormalName.containsKey(tokens[i]))
                    {
                        this.aliasToFormalName.put(tokens[i], tokens[0]);
                        this.aliasesChanged = true;
                    }
                }
            }
            // An IOException partway through returns false and leaves the entries read so far in
            // the map.
            return true;
        } catch (IOException e) {
            MiscUtils.errorLog("Got an IOException while reading the contents of "
                    + "the concept lexicon '" + lexicon + "'.");
            return false;
        } finally {
            try {
                if (buff != null) {
                    buff.close();
                }
            } catch (IOException e) {
                MiscUtils.errorLog("ConceptLexiconManagerImpl.loadLexicon: "
                        + "Couldn't close the BufferedReader!");
                e.fillInStackTrace();
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an array of Strings that notes the set of allowed organism types,
     * i.e. concept lexicons, e.g. 'Human'.
     */
    public final String[] getAllowedOrganismTypes() {
        checkState("getAllowedOrganismTypes");

        // Returns the organism-types that are registered in the
        // concept-lexicon map.
        String[] lexNames = new String[this.getLexiconNames().size()];
        lexNames = (String[]) this.getLexiconNames().toArray(lexNames);
        return lexNames;
    }
}
