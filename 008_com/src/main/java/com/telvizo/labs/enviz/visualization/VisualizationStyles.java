/*
 * Holds per-archive enrichment and cumulative ranges, default ranges, and ranges computed from
 * EnrichmentData and an EnrichmentFile. CumulativeFunction and EnrichmentFunction read the ByPath
 * lookups on every evaluation, and a null result makes them return -1.0.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.data.BoundType;
import com.telvizo.labs.enviz.data.EnrichmentData;
import com.telvizo.labs.enviz.data.EnrichmentFile;
import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.data.Range;

import java.io.BufferedWriter;
import java.io.IOException;

import org.json.JSONException;

// interface to specify how visualization ranges for enrichment attributes should be
//   imported, exported, maker and persisted.
public interface VisualizationStyles {
    /**
     * Implicitly static final: a single EnrichmentBoundsManager shared by both equation functions.
     */
    static VisualizationStyles defaultInstance = new EnrichmentBoundsManager();

    void  setEnrichmentOptions(NetworkView options);
    boolean isEmpty();
    void reset();
    Range getDefaultEnrichmentRange();
    Range getDefaultCumulativeRange();
    /**
     * Both compute methods take the data together with the current file and return a new Range for
     * the caller to store or apply.
     */
    Range computeCumulativeRange(EnrichmentData data, EnrichmentFile currentFile);
    Range computeEnrichmentRange(EnrichmentData data, EnrichmentFile currentFile);
    void        putOptions(String archiveName, NetworkView options);
    /**
     * The store methods are keyed by archive name and report their outcome as a boolean.
     */
    boolean     storeEnrichmentRange(String archiveName, com.telvizo.labs.enviz.data.Range range);
    boolean     storeCumulativeRange(String archiveName, com.telvizo.labs.enviz.data.Range range);
    /**
     * Sets one bound of a value type's range, with BoundType choosing which end is set.
     */
    void setEnrichmentBound(String valueType, Double value, BoundType boundtype);
    void setCumulativeBound(String valueType, Double value, BoundType boundtype);
    Range getCumulativeRange(String valueType);
    /**
     * Returns a Range rather than storing it, and so differs from the set methods above.
     */
    Range  cumulativeRangeWithBound(String archiveName, Double value, BoundType boundType);
    Range enrichmentRangeWithBound(String valueType, Double value, BoundType boundType);
    /**
     * Each ensure method returns a Range for the value type.
     */
    Range ensureCumulativeRange(String valueType);
    Range ensureEnrichmentRange(String valueType);
    /**
     * cumulativePresent is passed to both apply methods, enrichment as well as cumulative.
     */
    void applyCumulativeRange(String valueType, Range range, boolean cumulativePresent);
    void applyEnrichmentRange(String valueType, Range range, boolean cumulativePresent);

    // import/persistence
    boolean     writeRanges(BufferedWriter file) throws IOException;
    /**
     * Loading can fail with an IOException or a JSONException, and callers must handle both.
     */
    void loadRanges(String path)
            throws IOException, JSONException;
    /**
     * A null result here is what makes the equation functions return -1.0.
     */
    Range getCumulativeRangeByPath(String archiveName);
    Range getEnrichmentRangeByPath(String archiveName);
}
