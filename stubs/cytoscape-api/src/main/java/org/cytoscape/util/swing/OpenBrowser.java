// Stand-in for the Cytoscape 3 Swing util API: shows a page in the user's browser.
package org.cytoscape.util.swing;

public interface OpenBrowser {
    boolean openURL(String url);
}
