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
     * Interface fields are implicitly static and final, so this one instance is shared by every
     * caller, including both coloring functions.
     */
    static VisualizationStyles defaultInstance = new EnrichmentBoundsManager();

    void  setEnrichmentOptions(NetworkView chosenNetwork);
    boolean isLoaded();
    void reset();
    Range getCurrentRange();
    Range getDefaultRange();
    Range computeRange(EnrichmentData data, EnrichmentFile currentFile);
    Range computeScaledRange(EnrichmentData data, EnrichmentFile currentFile);
    void        putOptions(String archiveName, NetworkView chosenNetwork);
    boolean     addRange(String archiveName, com.telvizo.labs.enviz.data.Range range);
    boolean     updateRange(String archiveName, com.telvizo.labs.enviz.data.Range range);
    void setBoundary(String valueType, Double value, BoundType boundtype);
    void updateBoundary(String valueType, Double value, BoundType boundtype);
    Range getRange(String valueType);
    Range  createRange(String archiveName, Double value, BoundType boundType);
    Range buildRange(String labelAttribute, Double attributeName, BoundType boundType);
    Range findRange(String valueType);
    Range removeRange(String valueType);
    void putRange(String valueType, Range blues, boolean b);
    void putRangeIfAbsent(String valueType, Range blues, boolean b);

    // import/persistence
    boolean     writeRanges(BufferedWriter file) throws IOException;
    void loadRanges(String visualPath)
            throws IOException, JSONException;
    /**
     * CumulativeFunction reads this range and returns -1 when it is null.
     */
    Range getEnrichmentRange(String archiveName);
    /**
     * EnrichmentFunction reads this range and returns -1 when it is null.
     */
    Range getNormalizedRange(String archiveName);
}
