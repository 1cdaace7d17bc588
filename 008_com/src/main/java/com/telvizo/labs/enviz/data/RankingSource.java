package com.telvizo.labs.enviz.data;

/**
 * Cutoff per gene and term for each sign. null means none is stored, which callers turn into -1.
 */
public interface RankingSource {
    Integer getPositive(String geneName, String termName);

    Integer getNegative(String geneName, String termName);
}
