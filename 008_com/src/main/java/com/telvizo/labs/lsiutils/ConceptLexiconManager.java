package com.telvizo.labs.lsiutils;

import com.telvizo.labs.lsiutils.impl.ConceptLexiconManagerImpl;

import java.util.List;

/**
 * Interface for managing multiple Concept lexicons.  The main purpose
 * of this is to keep track of which lexicons are requested and then only 
 * reread the lexicon from the disk if a new lexicon is requested.  This is
 * terribly useful when we introduce caching to this page--there's no need to initiate
 * the same cache multiple times (right?).
 */
public interface ConceptLexiconManager extends LexiconManager {

	/**
	 * A single shared instance is created when the interface is first initialized. Every caller
	 * works on the same lexicon state.
	 */
	public static final ConceptLexiconManager INSTANCE = new ConceptLexiconManagerImpl();

	public boolean initialize(String location, String lexiconFile, String organismType);

	/**
	 * This clears the old lexicon's data (not the name) and uses the new one (uses the same name).
	 */
	public boolean useLexicon(String conceptLexiconFile);

	/**
	 * This clears out *ALL* of the old lexicon information and pretends nothing has happened.
	 *
	 * @return true if it reset the lexicon, false if the lexicon hasn't been initialized
	 */
	public boolean resetLexicon();

	public boolean setConceptLexicon(String name);

	public boolean setOrganismType(String ot);	
	public String getOrganismType();
	
	/**
	 * Return the current file that represents which lexicon we're currently using.
	 */
	public String getConceptLexiconName();
	public List getAllMultiWordNames();
	public List getAllMultiWordAliases();

	public boolean containsAlias(String alias);
	/**
	 * Takes Object, matching the signature of Map.containsKey.
	 */
	public boolean containsKey(Object o);

	public void addAliases(List aliases);
	public void addToHashtable(List aliases);
	public void addAliases(List aliases, boolean addToMultiword);
	public void addToHashtable(List aliases, boolean addToMultiword);
	public void addAlias(String alias, String name);
	public void addToHashtable(String alias, String name);
	
	/**
	 * Add the alias only, don't complain if this looks like a multiword alias.
	 * @param alias
	 * @param nameStr
	 * @param multiWord  The users want us to add this multiword alias.
	 */
	public void addAlias(String alias, String nameStr, boolean multiWord);
	public void addToHashtable(String alias, String nameStr, boolean multiword);


	public String resolveName(String name);
	public String getFormalName(String nameOrAlias);
	public List getAliases(String name);
	
	/**
	 * @return a String array containing the allowed organism types.
	 */
	public String[] getAllowedOrganismTypes();


}
