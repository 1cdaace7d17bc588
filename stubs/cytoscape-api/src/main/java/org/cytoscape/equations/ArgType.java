// Stand-in for the Cytoscape 3 equations API: the kinds of function arguments.
package org.cytoscape.equations;

public enum ArgType { FLOAT, STRING }
