package org.wikipathways.cytoscapeapp;

import java.io.Reader;

// Stand-in for the WikiPathways app's services: the web-service client.
public interface WPClient {
    /** A task whose result reads the pathway's GPML. */
    ResultTask<Reader> newGPMLContentsTask(WPPathway pathway);
}
