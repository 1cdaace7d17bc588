package org.cytoscape.application;

import java.io.File;

// Stand-in for the Cytoscape 3 application API: where the desktop keeps its and its apps' files.
public interface CyApplicationConfiguration {
    File getAppConfigurationDirectoryLocation(Class<?> appClass);
}
