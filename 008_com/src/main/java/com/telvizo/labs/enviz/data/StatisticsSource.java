/*
 * Per-name counts filled by load from an EnrichmentFile; EnrichmentEdgeInfo queries them by term
 * name.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.LoadException;
import com.telvizo.labs.enviz.utils.ProgressListener;

public interface StatisticsSource {
    int count(String name);

    void load(EnrichmentFile file, ProgressListener progress) throws LoadException;
}
