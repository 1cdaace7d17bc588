/*
 * Loads one enrichment result set from an EnrichmentFile in a fixed order. The constructor first
 * reads the "AnalysisStatistics" JSON object and keeps it only if all five entries are present. It
 * then fills a BStatistics from the positive and negative tables and a ColumnIndexMap from the
 * primary data. A statistics problem is shown through MessageDialogs.showStatus and leaves every
 * field null and isComplete false. A LoadException during the table phases clears the pivot data
 * and also leaves isComplete false.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.MessageDialogs;

import com.telvizo.labs.enviz.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.telvizo.labs.enviz.utils.LoadException;
import com.telvizo.labs.enviz.utils.ProgressListener;

public class DataLoader implements EnrichmentStatistics {

    private final EnrichmentFile source;
    /**
     * Boxed so that null can mark a count that was never read; validate sets all three counts
     * together.
     */
    private Integer pivotCount;
    private Integer annotationCount;
    private Integer primaryDataCount;
    /**
     * Stays false unless all three load phases return without a LoadException.
     */
    private boolean complete;
    private String organism;
    private String correlationType;
    private CorrelationStore pivotData;
    private StatisticsSource primaryData;

    public DataLoader(EnrichmentFile file, ProgressListener progress) {
        this.source = file;
        progress.setStatusMessage("Reading general statistics");
        NetworkView statistics = this.readStatistics(progress);
        if (statistics != null) {
            if (this.validate(statistics, progress)) {
                // The pivot table is sized from the counts that validate has just stored, so it
                // can only be built after a successful validate.
                this.pivotData = new BStatistics(this.pivotCount, this.annotationCount);
                this.primaryData = new ColumnIndexMap();

                try {
                    // Progress is reset before each phase. A total is set only for the positive
                    // table's phase.
                    progress.reset();
                    progress.setTotal(this.pivotCount);
                    this.pivotData.loadPositive(file, progress);
                    progress.reset();
                    this.pivotData.loadNegative(file, progress);
                    progress.reset();
                    this.primaryData.load(file, progress);
                    // After validate has succeeded these five fields are never null, so complete
                    // here depends only on the three loads having finished.
                    this.complete = this.pivotCount != null && this.annotationCount != null && this.primaryDataCount != null && this.organism != null && this.correlationType != null;
                } catch (LoadException e) {
                    // complete stays false here, so callers can tell that the loader is unusable.
                    this.pivotData.clear();
                }

            }
        }
    }

    /**
     * Unboxing a null count throws NullPointerException when the statistics could not be read or
     * validated, so check isComplete first; the same holds for getAnnotationCount and
     * getPrimaryDataCount.
     */
    @Override
    public final int getPivotCount() {
        return this.pivotCount;
    }

    @Override
    public final int getAnnotationCount() {
        return this.annotationCount;
    }

    @Override
    public final int getPrimaryDataCount() {
        return this.primaryDataCount;
    }

    @Override
    public final String getOrganism() {
        return this.organism;
    }

    @Override
    public final String getCorrelationType() {
        return this.correlationType;
    }

    @Override
    public final CorrelationStore getPivotData() {
        return this.pivotData;
    }

    @Override
    public final StatisticsSource getPrimaryData() {
        return this.primaryData;
    }

    @Override
    public final boolean isComplete() {
        return this.complete;
    }

    /**
     * Copies the five statistics into the fields only when none of them is null, so the fields end
     * up either all set or all null; otherwise it shows one of two status messages and returns
     * false.
     */
    private boolean validate(NetworkView statistics, ProgressListener progress) {
        Integer pivots = statistics.getInteger("numberOfPivots");
        Integer annotations = statistics.getInteger("numberOfAnnotations");
        Integer primaryData = statistics.getInteger("numberOfPrimaryData");
        String organismName = statistics.getString("organism");
        String correlation = statistics.getString("correlationType");
        if (pivots != null && annotations != null && primaryData != null && organismName != null && correlation != null) {
            this.pivotCount = pivots;
            this.annotationCount = annotations;
            this.primaryDataCount = primaryData;
            this.organism = organismName;
            this.correlationType = correlation;
            return true;
        } else {
            Object unused = null;
            IOException error;
            // The missing-entries message is used when only counts are absent; a missing organism
            // or correlation type gets the message about an old file format instead.
            if (organismName != null && correlation != null) {
                error = new IOException("The analysis statistics file is missing entries.");
                MessageDialogs.showStatus("The analysis statistics file is missing entries.");
            } else {
                error = new IOException("Are you reading in an old, incompatible analysis results file? The analysis statistics file is missing the organism and/or correlation type.");
                MessageDialogs.showStatus("Are you reading in an old, incompatible analysis results file? The analysis statistics file is missing the organism and/or correlation type.");
            }

            return false;
        }
    }

    /**
     * Returns a SettingsMap of the recognized statistics, or null after showing a status message
     * when the file cannot be opened or parsed.
     */
    private NetworkView readStatistics(ProgressListener progress) {
        Object unused = null;

        BufferedReader reader;
        try {
            reader = this.source.getAnalysisStatisticsReader();
        } catch (IOException e) {
            // An exception message with the not-found wording selects a hint about old files; any
            // other IOException gets the generic read message.
            if (e.getMessage().contains("We couldn't find the file")) {
                MessageDialogs.showStatus("The analysis statistics file wasn't found. Are attempting to load an old, incompatible VA file? Error: " + e.getMessage());
            } else {
                MessageDialogs.showStatus("We couldn't read the analysis statistics file. Error: " + e.getMessage());
            }

            return null;
        }

        try {
            try {
                // Throws JSONException when the text is not a JSON object or lacks an
                // "AnalysisStatistics" object; the catch below turns that into a null result.
                JSONObject json = (new JSONObject(new JSONTokener(reader))).getJSONObject("AnalysisStatistics");
                SettingsMap result = new SettingsMap();
                Iterator keys = json.keys();

                while(true) {
                    while(keys.hasNext()) {
                        String key = (String)keys.next();
                        // Only five keys are kept. organism and correlationType are read as
                        // strings, the three counts as ints, and any other key is skipped; a count
                        // that is not numeric throws JSONException.
                        if (!"correlationType".equals(key) && !"organism".equals(key)) {
                            if (!"numberOfPrimaryData".equals(key) && !"numberOfPivots".equals(key) && !"numberOfAnnotations".equals(key)) {
                                continue;
                            }

                            result.putValue(key, json.getInt(key));
                        } else {
                            result.putValue(key, json.getString(key));
                        }
                    }

                    return result;
                }
            } catch (JSONException e) {
                MessageDialogs.showStatus("We couldn't read the analysis statistics file. Error: " + e.getMessage());
                return null;
            }
        } finally {
            // Runs on every path out of the parse, including the JSONException return, so the
            // opened reader is always handed to closeQuietly.
            FileUtils.closeQuietly(reader, "We couldn't close the analysis statistics file.");
        }
    }
}
