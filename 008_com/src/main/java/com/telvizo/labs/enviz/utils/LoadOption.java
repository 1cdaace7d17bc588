package com.telvizo.labs.enviz.utils;

/** 
 * Options for data load operations. 
 */
public enum LoadOption 
{
	/** Request that every data element be read. */
	FULL_DATA_READ,
	
	/**
	 * Undocumented option; nothing shown here reads it, so its effect lies with the loaders that
	 * check for it.
	 */
	ASSUME_CLUSTERED_ORGANISM
}
