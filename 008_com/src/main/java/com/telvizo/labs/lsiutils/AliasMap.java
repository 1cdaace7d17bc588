package com.telvizo.labs.lsiutils;

import java.util.List;
import java.util.Map;

/**
 * An alias data structure is a special Map
 * created to internalize the aliases (i.e. synonyms)
 * for gene's together.  An AliasMap maps one gene name to a list
 * of its aliases (including itself).
 * 
 * For example:
 * 	rath, norway rat, rt, sprd, rat, brn => rath
 *    black rat, house rat, roof rat => black rat
 * 
 * 
 */
public interface AliasMap extends Map {

	/**
	 * Per the type's contract, the list includes the given name itself.
	 */
	public List getAliases(String proteinName);

}
