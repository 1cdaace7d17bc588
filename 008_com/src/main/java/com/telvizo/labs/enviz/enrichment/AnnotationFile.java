package com.telvizo.labs.enviz.enrichment;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An annotations file: a 0/1 matrix with a row per gene (in the primary data's order) and a column
 * per annotation.
 */
class AnnotationFile {

    String[] geneNames;
    String[] annotationNames;
    private Map annotationSets;

    final void readFile(final String path) throws IOException {
        final DataMatrix matrix = new DataMatrix();
        matrix.readFile(path);
        geneNames = matrix.rowNames;
        annotationNames = matrix.columnNames;
        annotationSets = new HashMap();
        for (int a = 0; a < annotationNames.length; a++) {
            final Set genes = new HashSet();
            for (int g = 0; g < geneNames.length; g++)
                if (matrix.data[g][a] != 0)
                    genes.add(Integer.valueOf(g));
            annotationSets.put(annotationNames[a], genes);
        }
    }

    /** Annotation name to the set of indexes (Integer) of its genes. */
    final Map getAnnotationSets() {
        return annotationSets;
    }
}
