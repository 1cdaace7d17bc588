/*
 * Read-only view of a loaded result set, implemented by DataLoader; isComplete says whether every
 * part loaded.
 */
package com.telvizo.labs.enviz.data;

public interface EnrichmentStatistics {

    int getPivotCount();

    int getAnnotationCount();

    int getPrimaryDataCount();

    String getOrganism();

    String getCorrelationType();

    CorrelationStore getPivotData();

    StatisticsSource getPrimaryData();

    boolean isComplete();
}
