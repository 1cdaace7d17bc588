package org.cytoscape.utils;

/**
 * Whether a layout should be run on the view.
 */
 public enum LayoutFlag {  YES,  NO};
