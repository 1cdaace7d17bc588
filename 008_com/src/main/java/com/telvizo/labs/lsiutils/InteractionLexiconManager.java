package com.telvizo.labs.lsiutils;

import com.telvizo.labs.lsiutils.impl.InteractionLexiconManagerImpl;

import java.util.List;

/**
 * Interface for managing multiple Interaction lexicons.  The main purpose
 * of this is to keep track of which lexicons are requested and then only 
 * reread the lexicon from the disk if a new lexicon is requested.  This is
 * terribly useful when we introduce caching to this page--there's no need to initiate
 * the same cache multiple times (right?).
 */
public interface InteractionLexiconManager extends LexiconManager {

	/**
	 * A single shared instance is created when the interface is first initialized. Every caller
	 * uses the same lexicons.
	 */
	public static final InteractionLexiconManager INSTANCE = new InteractionLexiconManagerImpl();

	public boolean initialize(String location, String interactionLexiconFile);
	public List getLexicon(String name);
	
}
