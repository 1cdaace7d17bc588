package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.StatusReporter;

/**
 * The GO terms, read from the GO hierarchy file (downloaded when the local copy is missing or
 * stale).
 */
public interface GoTermSource {

    GoTermSource INSTANCE = new GoTermStore(ENVizConfig.INSTANCE.geneOntologyUrl, EdgeNeighbors.getNoProxy(),
            ENVizConfig.INSTANCE.maxFileAgeSeconds, ENVizConfig.INSTANCE.getOldDataFileHandling(),
            UnreadableDataPolicy.LOAD_FROM_INTERNET_WHEN_UNREADABLE);

    /** Loads the terms unless they are loaded; listener may be null. */
    StatusReporter load(ProgressListener listener);

    GoTerm getTerm(String goId);

    int size();
}
