package org.cytoscape.utils;

/**
 * Whether the view's visual style should be applied.
 */
 public enum StyleFlag { 
                                                 /**
                                                  * Checked only against YES; any other value skips
                                                  * the style.
                                                  */
                                                 YES, NO };
