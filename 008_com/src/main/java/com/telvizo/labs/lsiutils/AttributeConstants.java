package com.telvizo.labs.lsiutils;

/**
 * A few of the constants that are used for the different attributes
 * that we write to and read from.
 *
 */
public class AttributeConstants {

	/**
	* The number of sentences that a particular edge has in it.
	*/
	public static final String NUMBER_SENTENCES = "nbrSentences";

	/**
	 * The number of connections (or nodes) that a particular node has.
	 */
	public static final String NUMBER_CONNECTIONS = "nbrConnections";

	/**
	 * These values are the stored attribute keys. Changing a value stops the code from reading
	 * attributes saved under the old key.
	 */
	public static final String NUMBER_SOURCES = "NumberOfSources";

	public static final String INTERACTION_SOURCE = "InteractionSource";

	/**
	* The node attribute that we use for saying all the aliases (synonyms) of a given node.
	*/
	public static final String ALIASES = "ALIASES";

	/**
	 * These first two constants are the names we use when saving the information
	 * about what sentences this node has to the edge dataset.
	 */
	public static final String TSI_SAVE_SENTENCES = "SavedTextSentenceInfo";
	public static final String TSI_SAVE_PUBLICATION = "SavedPubSourceInfo";

	public static final String TSO = "TextSourceObject";
	public static final String TSI = "TextSourceInfo";

	/**
	 * Coordinate keys are plain lowercase strings. Renaming the constants is harmless, but
	 * changing the strings is not.
	 */
	public static final String COORD_X1 = "x1";
	public static final String COORD_X2 = "x2";
	public static final String COORD_Y1 = "y1";
	public static final String COORD_Y2 = "y2";
	public static final String SOURCE = "source";
	public static final String SENTENCE = "sentence";

	public static final String DB_NET_EDGES = "DB_NET_EDGES";
	public static final String HAS_TSI = "HasTSI";
	
	public static final String MONIKER = "moniker";

}
