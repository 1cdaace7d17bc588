package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.visualization.go.GoTerm;
import com.telvizo.labs.enviz.visualization.go.GoTermSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Enrichments whose annotations are GO ids, looked up in the GO hierarchy.
 */
public class GoEnrichments extends EnrichmentTable implements GoEnrichmentData {

    public GoEnrichments(final double cutoff) {
        super(cutoff);
    }

    /** The GO ids of the enrichments that the GO hierarchy doesn't know. */
    @Override
    public List getEntries() {
        final List missing = new ArrayList();
        for (Object id : getAnnotationNames())
            if (GoTermSource.INSTANCE.getTerm((String) id) == null)
                missing.add(id);
        return missing;
    }

    /** The GO terms of the enrichments. */
    @Override
    public Set getKeys() {
        final Set terms = new HashSet();
        for (Object id : getAnnotationNames()) {
            final GoTerm term = GoTermSource.INSTANCE.getTerm((String) id);
            if (term != null)
                terms.add(term);
        }
        return terms;
    }
}
