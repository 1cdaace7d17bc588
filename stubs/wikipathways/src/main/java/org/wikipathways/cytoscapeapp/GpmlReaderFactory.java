package org.wikipathways.cytoscapeapp;

import java.io.Reader;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskIterator;

// Stand-in for the WikiPathways app's services: reads GPML into a network and lays out its view.
public interface GpmlReaderFactory {
    TaskIterator createReader(Reader gpml, CyNetwork network, GpmlConversionMethod method, boolean setNetworkName);

    TaskIterator createViewBuilder(CyNetwork network, CyNetworkView view);
}
