/*
 * Keeps the accepted file-name suffixes for each FileType and tests paths against them; DEFAULT is
 * one shared instance.
 */
package com.telvizo.labs.enviz.ui;

import java.util.List;

public interface FileSuffixRegistry {

	public static final FileSuffixRegistry DEFAULT = new FileSuffixRegistryImpl();

	public List getSuffixes(FileType category);
	
	public void setSuffixes(FileType category, String ... suffixes);
	
	public boolean hasValidSuffix(String path, FileType category);
	
}
