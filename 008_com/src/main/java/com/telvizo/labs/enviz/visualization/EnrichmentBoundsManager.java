/*
 * Keeps per-attribute low/high ranges for enrichment coloring and for cumulative enrichment
 * coloring, each held in two maps: one keyed by the name as given and one keyed by the name with
 * backslashes turned into slashes. Ranges come from a saved file through loadRanges, from option
 * sets through putOptions, or from single slider bounds, and computeXRange can suggest one from
 * score data using values near the 10th and 90th percentiles. Storing a changed range writes its
 * low and high into the shared network options and into the attribute's archive entry in
 * NetworkSettings.DEFAULT. Applying a changed range then refreshes the views of networks focused
 * on that attribute, switching the current visual style for each network kind.
 * setEnrichmentOptions has to come first, because defaults and saves read and write
 * networkProperties.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.AnnotationCategory;
import com.telvizo.labs.enviz.data.BoundType;
import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.EnrichmentData;
import com.telvizo.labs.enviz.data.EnrichmentFile;
import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.data.NetworkType;
import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.data.SettingsMap;
import com.telvizo.labs.enviz.ui.sliders.SliderBounds;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.OnOffSwitch;
import com.telvizo.labs.lsiutils.MiscUtils;
import com.telvizo.labs.lsiutils.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.utils.CyUtils;
import org.cytoscape.utils.LayoutFlag;
import org.cytoscape.utils.StyleFlag;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyle;
import org.json.JSONException;

public class EnrichmentBoundsManager implements VisualizationStyles {
    /**
     * Cumulative ranges keyed by the attribute name as given; getCumulativeRange reads this map.
     */
    private Map cumulativeRanges = new HashMap();
    // cumulative ranges keyed by the attribute name with backslashes replaced by slashes
    private Map cumulativeRangesByPath = new HashMap();
    // enrichment ranges keyed by the attribute name with backslashes replaced by slashes
    private Map enrichmentRangesByPath = new HashMap();
    /**
     * Enrichment ranges keyed by the attribute name as given; getEnrichmentBounds reads this map,
     * and isEmpty and writeRanges look only at it and cumulativeRanges, not at the by-path maps.
     */
    private Map enrichmentRanges = new HashMap();
    /**
     * Shared options set by setEnrichmentOptions; they hold the global coloring low/high values
     * that supply the defaults and that every save updates. The field stays null until that call.
     */
    private NetworkView networkProperties;

    @Override
    public final boolean isEmpty() {
        // The by-path maps are filled only alongside these two and cleared with them, so checking
        // the as-given maps is enough.
        return this.cumulativeRanges.isEmpty()
                && this.enrichmentRanges.isEmpty();
    }

    @Override
    public final void reset() {
        // All four maps are cleared together so a by-path lookup cannot return a range that the
        // as-given maps no longer hold.
        this.cumulativeRanges.clear();
        this.enrichmentRanges.clear();
        this.enrichmentRangesByPath.clear();
        this.cumulativeRangesByPath.clear();
    }

    @Override
    public final boolean writeRanges(BufferedWriter writer) throws IOException {
        // Nothing is written when no ranges are held, and false tells the caller no output was
        // produced.
        if(this.isEmpty()) {
            return false;
        }
        // Takes the union of names so an attribute with only one kind of range is still written;
        // its entry then carries just that pair of keys.
        Set names = new HashSet(this.cumulativeRanges.keySet());
        names.addAll(this.enrichmentRanges.keySet());
        NetworkView options = new SettingsMap();
        for(String name : (Set<String>) names) {
            Range cumRange = this.getCumulativeRange(name);
            Range enrichRange = this.getEnrichmentBounds(name);
            NetworkView entry = new SettingsMap();
            if(cumRange != null) {
                entry.putValue(ENVizConfig.INSTANCE.cumEnrichColoringLowKey, Double.valueOf(cumRange.getX()));
                entry.putValue(ENVizConfig.INSTANCE.cumEnrichColoringHighKey, Double.valueOf(cumRange.getY()));
            }

            if(enrichRange != null) {
                entry.putValue(ENVizConfig.INSTANCE.enrichColoringLowKey, Double.valueOf(enrichRange.getX()));
                entry.putValue(ENVizConfig.INSTANCE.enrichColoringHighKey, Double.valueOf(enrichRange.getY()));
            }
            // Each attribute becomes a child entry under its own name, the same shape loadRanges
            // reads back: a top-level key per attribute, with up to four low/high keys below it.
            options.putValue(name, entry);
        }

        // The whole tree is written in a single call once every entry is built.
        options.writeTo(writer, OnOffSwitch.ON);
        return true;
    }

    @Override
    public final void loadRanges(String path) throws IOException, JSONException {
        NetworkView settings = new SettingsMap();
        settings.loadFromFile(path, false);

        for(String key : settings.keySet()) {
            NetworkView entry = settings.getChild(key);
            Double enrichLow = entry.getDouble(ENVizConfig.INSTANCE.enrichColoringLowKey);
            Double enrichHigh = entry.getDouble(ENVizConfig.INSTANCE.enrichColoringHighKey);
            Double cumLow = entry.getDouble(ENVizConfig.INSTANCE.cumEnrichColoringLowKey);
            Double cumHigh = entry.getDouble(ENVizConfig.INSTANCE.cumEnrichColoringHighKey);
            // A pair is taken only when both its low and high are present, and a lone value is
            // ignored. Loaded pairs go straight into the maps through putEnrichment/putCumulative.
            // They are not checked by isSamePoint, not swapped when low exceeds high, and not
            // saved to networkProperties or the archive.
            if(enrichLow != null && enrichHigh != null) {
                this.putEnrichment(key, new Range(enrichLow.doubleValue(), enrichHigh.doubleValue()));
            }

            if(cumLow != null && cumHigh != null) {
                this.putCumulative(key, new Range(cumLow.doubleValue(), cumHigh.doubleValue()));
            }
        }

    }

    @Override
    public final void setEnrichmentOptions(NetworkView options) {
        // The reference is kept as is, so later putValue calls change the caller's own options
        // object.
        this.networkProperties = options;
    }

    @Override
    public final Range getDefaultCumulativeRange() {
        // getCumulativeLow/High store the midRange values into networkProperties when those keys
        // are missing, so even asking for the default can write to the options.
        return new Range(this.getCumulativeLow(), this.getCumulativeHigh());
    }

    @Override
    public final Range getDefaultEnrichmentRange() {
        // Same as the cumulative default, but falling back to narrowRange for a missing key.
        return new Range(this.getEnrichLow(), this.getEnrichHigh());
    }

    @Override
    public final Range computeCumulativeRange(EnrichmentData ranks, EnrichmentFile file) {
        Range range = this.computeCumulativeBounds(ranks);
        // The suggestion is only printed and returned; the caller decides whether to store or
        // apply it.
        System.out.println("Suggested Cum Min Score: " + range.getX() + " Cum Max Score: " + range.getY());
        return range;
    }

    @Override
    public final Range computeEnrichmentRange(EnrichmentData ranks, EnrichmentFile file) {
        Range range = this.computeScoreBounds(ranks);
        System.out.println("Suggested Min Score: " + range.getX() + " Max Score: " + range.getY());
        return range;
    }

    @Override
    public final void putOptions(String focusScoreAttribute, NetworkView options) {
        // Null options leave every range as it is.
        if(options == null) {
            return;
        }
        // Only fills a range the attribute does not have yet, so a range already loaded or set
        // from a slider wins over these option values.
        if(this.getEnrichmentBounds(focusScoreAttribute) == null) {
            Double low = options.getDouble(ENVizConfig.INSTANCE.enrichColoringLowKey);
            // toBounds gives null unless both the low and the high key are present, and then
            // nothing is stored.
            Range range = this.toBounds(low, options.getDouble(ENVizConfig.INSTANCE.enrichColoringHighKey));
            if(range != null)
                this.storeEnrichmentRange(focusScoreAttribute, range);
        }

        if(this.getCumulativeRange(focusScoreAttribute) == null) {
            Double low = options.getDouble(ENVizConfig.INSTANCE.cumEnrichColoringLowKey);
            Range range = this.toBounds(low, options.getDouble(ENVizConfig.INSTANCE.cumEnrichColoringHighKey));
            if(range != null)
                this.storeCumulativeRange(focusScoreAttribute, range);
        }
    }

    /**
     * Orders the pair so that low <= high, e.g. low 5 and high 2 become bounds 2 to 5. Returns
     * null when either value is missing.
     */
    private Range toBounds(Double low, Double high) {
        if(low != null && high != null) {
            if(low.doubleValue() > high.doubleValue()) {
                double swap = high.doubleValue();
                high = low;
                low = Double.valueOf(swap);
            }

            return new SliderBounds(low.doubleValue(), high.doubleValue());
        } else {
            return null;
        }
    }

    /**
     * Sets the enrichment range, not the cumulative one. Returns false and writes nothing when
     * isSamePoint matches the stored enrichment range, which keeps applyEnrichmentRange from
     * restyling networks whose range did not change.
     */
    @Override
    public final boolean storeEnrichmentRange(String networkScoreAttribute, Range range) {
        if(range.isSamePoint(this.getEnrichmentBounds(networkScoreAttribute))) {
            return false;
        }
        // The maps are updated first, and then low and high go through saveColoring into
        // networkProperties and the archive.
        this.putEnrichment(networkScoreAttribute, range);
        // If the archive entry is missing the save throws, and by then the maps already hold the
        // new range.
        this.saveEnrichmentLow(networkScoreAttribute, Double.valueOf(range.getX()));
        this.saveEnrichmentHigh(networkScoreAttribute, Double.valueOf(range.getY()));

        return true;
    }

    /**
     * Cumulative counterpart of storeEnrichmentRange, with the same false-when-unchanged rule that
     * applyCumulativeRange relies on.
     */
    @Override
    public final boolean storeCumulativeRange(String networkScoreAttribute, Range range) {
        if(range.isSamePoint(this.getCumulativeRange(networkScoreAttribute))) {
            return false;
        }
        // Same order as storeEnrichmentRange: maps first, then the saves.
        this.putCumulative(networkScoreAttribute, range);
        this.saveCumulativeLow(networkScoreAttribute, Double.valueOf(range.getX()));
        this.saveCumulativeHigh(networkScoreAttribute, Double.valueOf(range.getY()));

        return true;
    }

    @Override
    public final void setEnrichmentBound(String networkScoreAttribute, Double value, BoundType bound) {
        // Only the chosen bound changes, and the other one comes from the stored range or else the
        // default. The pair is stored as built, without toBounds' swap.
        Range range = this.enrichmentRangeWithBound(networkScoreAttribute, value, bound);
        // The boolean result is dropped and no views are refreshed here, unlike
        // applyEnrichmentRange.
        this.storeEnrichmentRange(networkScoreAttribute, range);
    }

    @Override
    public final void setCumulativeBound(String networkScoreAttribute, Double value, BoundType bound) {
        // Same as setEnrichmentBound, but against the cumulative range and the cumulative defaults.
        Range range = this.cumulativeRangeWithBound(networkScoreAttribute, value, bound);
        this.storeCumulativeRange(networkScoreAttribute, range);
    }

    @Override
    public final Range getCumulativeRange(String networkScoreAttribute) {
        // Lookup uses the exact name, so a name containing backslashes must be passed with the
        // same backslashes. getCumulativeRangeByPath takes the slash form.
        return (Range) this.cumulativeRanges.get(networkScoreAttribute);
    }

    @Override
    public final Range getCumulativeRangeByPath(String networkScoreAttribute) {
        // A range stored under "a\b" by putCumulative is found here as "a/b".
        return (Range) this.cumulativeRangesByPath.get(networkScoreAttribute);
    }

    /**
     * Both maps get the same Range object. Two names that differ only in slash versus backslash
     * share one by-path entry, and the later put wins.
     */
    private void putCumulative(String networkScoreAttribute, Range range) {
        this.cumulativeRanges.put(networkScoreAttribute, range);
        String name = StringUtil.replaceString(networkScoreAttribute, "\\", "/");
        this.cumulativeRangesByPath.put(name, range);
    }

    @Override
    public final Range cumulativeRangeWithBound(String networkScoreAttribute, Double value, BoundType bound) {
        Range range = this.getCumulativeOrDefault(networkScoreAttribute);

        // value is unboxed, so it must be non-null. Example: stored range 1 to 5 with UPPER and 8
        // gives 1 to 8; with LOWER and 8 it gives 8 to 5.
        return bound == BoundType.LOWER?new Range(value.doubleValue(), range.getY()):new Range(range.getX(), value.doubleValue());
    }

    @Override
    public final Range enrichmentRangeWithBound(String networkScoreAttribute, Double value, BoundType bound) {
        Range range = this.getEnrichmentOrDefault(networkScoreAttribute);

        // Same rule against the enrichment range: stored 1 to 5 with LOWER and 0 gives 0 to 5.
        return bound == BoundType.LOWER?new Range(value.doubleValue(), range.getY()):new Range(range.getX(), value.doubleValue());
    }

    @Override
    public final Range ensureCumulativeRange(String networkScoreAttribute) {
        Range range = this.getCumulativeRange(networkScoreAttribute);
        // Unlike getCumulativeOrDefault, this keeps the default in the maps (but not in the
        // archive), so later lookups find it.
        if(range == null) {
            System.err.println("Cumulative enrichment bounds were null for " + networkScoreAttribute + ". Setting to defaults.");
            range = this.getDefaultCumulativeRange();
            this.putCumulative(networkScoreAttribute, range);
        }

        return range;
    }

    @Override
    public final Range ensureEnrichmentRange(String networkScoreAttribute) {
        Range range = this.getEnrichmentBounds(networkScoreAttribute);
        // Same as ensureCumulativeRange, storing the narrowRange-based default through
        // putEnrichment.
        if(range == null) {
            System.err.println("Enrichment bounds were null for " + networkScoreAttribute + ". Setting to defaults.");
            range = this.getDefaultEnrichmentRange();
            this.putEnrichment(networkScoreAttribute, range);
        }

        return range;
    }

    public final Range getEnrichmentBounds(String networkScoreAttribute) {
        return (Range) this.enrichmentRanges.get(networkScoreAttribute);
    }

    @Override
    public final Range getEnrichmentRangeByPath(String networkScoreAttribute) {
        return (Range) this.enrichmentRangesByPath.get(networkScoreAttribute);
    }

    @Override
    public final void applyCumulativeRange(String networkScoreAttribute, Range range, boolean cumulativePresent) {
        // storeCumulativeRange returns false when the range is unchanged, so nothing is restyled.
        if(!this.storeCumulativeRange(networkScoreAttribute, range)) {
            return;
        }
        // With cumulativePresent false, the range is still stored and saved, but no network views
        // are touched.
        if(cumulativePresent) {
            this.applyCumulativeStyles(networkScoreAttribute);
        }
    }

    @Override
    public final void applyEnrichmentRange(String networkScoreAttribute, Range range, boolean cumulativePresent) {
        // Enrichment counterpart of applyCumulativeRange; it restyles the pivot GO or pathway
        // networks for the attribute.
        if(!this.storeEnrichmentRange(networkScoreAttribute, range)) {
            return;
        }
        // Same as the cumulative case: the enrichment range stays stored even when no restyle
        // follows.
        if(cumulativePresent) {
            this.applyEnrichmentStyles(networkScoreAttribute);
        }
    }

    /**
     * Each save helper only picks the config key. saveColoring then writes the value both to the
     * shared options and to the attribute's archive entry.
     */
    private void saveCumulativeLow(String networkScoreAttribute, Double value) {
        this.saveColoring(networkScoreAttribute, ENVizConfig.INSTANCE.cumEnrichColoringLowKey, value);
    }

    private void saveCumulativeHigh(String networkScoreAttribute, Double value) {
        this.saveColoring(networkScoreAttribute, ENVizConfig.INSTANCE.cumEnrichColoringHighKey, value);
    }

    private void saveEnrichmentLow(String networkScoreAttribute, Double value) {
        this.saveColoring(networkScoreAttribute, ENVizConfig.INSTANCE.enrichColoringLowKey, value);
    }

    private void saveEnrichmentHigh(String networkScoreAttribute, Double value) {
        this.saveColoring(networkScoreAttribute, ENVizConfig.INSTANCE.enrichColoringHighKey, value);
    }

    private Range getCumulativeOrDefault(String networkScoreAttribute) {
        Range range = this.getCumulativeRange(networkScoreAttribute);
        return range == null?this.getDefaultCumulativeRange():range;
    }

    private Range getEnrichmentOrDefault(String networkScoreAttribute) {
        Range range = this.getEnrichmentBounds(networkScoreAttribute);
        return range == null?this.getDefaultEnrichmentRange():range;
    }

    private void putEnrichment(String networkScoreAttribute, Range range) {
        this.enrichmentRanges.put(networkScoreAttribute, range);
        String name = StringUtil.replaceString(networkScoreAttribute, "\\", "/");
        this.enrichmentRangesByPath.put(name, range);
    }

    private Range computeCumulativeBounds(EnrichmentData ranks) {
        // Names from the positive and negative visits share one HashSet, so a name added by both
        // is scored once.
        HashSet testNames = new HashSet();
        ranks.visitPositive(new NameCollector(this, testNames));
        ranks.visitNegative(new NameCollector(this, testNames));
        ArrayList scores = new ArrayList(testNames.size());
        double threshold = ranks.getThreshold();

        for(String name : (Set<String>) testNames) {
            Double score = ranks.getNodeScore(name);
            // Names with no node score and scores at or below the threshold are dropped.
            if(score == null || score.doubleValue() <= threshold) {
                continue;
            }
            scores.add(score);
        }

        Collections.sort(scores);
        // Example with 25 scores: 0.1*25=2.5 truncates to 2, giving minIndex 1, and 0.9*25=22.5
        // gives maxIndex 21. With fewer than 10 scores minIndex is -1, and Math.max lifts it to 0.
        // With no scores both indices become 0 and bounds.get(0) throws IndexOutOfBoundsException.
        int minIndex = (int)(0.1F * (float)scores.size()) - 1;
        int maxIndex = (int)(0.9F * (float)scores.size()) - 1;
        return this.pickBounds(Math.max(0, minIndex), Math.max(0, maxIndex), scores);
    }

    private Range computeScoreBounds(EnrichmentData ranks) {
        ArrayList scores = new ArrayList();
        double threshold = ranks.getThreshold();
        // Both visits append into one list, so the percentile pick uses positive and negative
        // results together.
        ranks.visitPositive(new AbsoluteValueCollector(this, scores, threshold));
        ranks.visitNegative(new AbsoluteValueCollector(this, scores, threshold));
        Collections.sort(scores);
        // Same index rule as computeCumulativeBounds, e.g. 10 scores give indices 0 and 8.
        int minIndex = (int)(0.1F * (float)scores.size()) - 1;
        int maxIndex = (int)(0.9F * (float)scores.size()) - 1;
        return this.pickBounds(Math.max(0, minIndex), Math.max(0, maxIndex), scores);
    }

    /**
     * Rounds the values at both indices to whole numbers, and while isWideRange rejects the pair,
     * widens the window by one step on each side that has room. Example with 4 sorted values: the
     * start indices are 0 and 2. If rejected, min stays at 0 and max moves to 3. If still
     * rejected, both ends are reached and the rounded first and last values are returned anyway.
     */
    private Range pickBounds(int minIndex, int maxIndex, List bounds) {
        System.err.println("num cum score\'s : " + bounds.size());
        System.err.println("cum score: min index: " + minIndex + " max index: " + maxIndex);
        System.err.println("cum score: bounds[min index]: " + bounds.get(minIndex) + " bounds[max index]: " + bounds.get(maxIndex));

        // Math.round on a double yields a long, which is widened back to double.
        double start = Math.round(((Double)bounds.get(minIndex)).doubleValue());
        double end = Math.round(((Double)bounds.get(maxIndex)).doubleValue());
        // widen the index window until the rounded bounds are far enough apart or the list is exhausted
        while(!SliderBounds.isWideRange(start, end)) {
            // This exit ends the loop once neither index can move. Before that, each pass moves at
            // least one index.
            if(minIndex <= 0 && maxIndex >= bounds.size() - 1) {
                return new SliderBounds((double)Math.round(((Double)bounds.get(minIndex)).doubleValue()), (double)Math.round(((Double)bounds.get(maxIndex)).doubleValue()));
            }

            if(minIndex > 0) {
                --minIndex;
            }

            if(maxIndex < bounds.size() - 1) {
                ++maxIndex;
            }

            start = Math.round(((Double)bounds.get(minIndex)).doubleValue());
            end = Math.round(((Double)bounds.get(maxIndex)).doubleValue());
        }

        return new SliderBounds(start, end);
    }

    private void saveColoring(String networkScoreAttribute, String coloringProperty, Double value) {
        // The shared options are updated before the archive, and networkProperties must already be
        // set.
        this.storeIfChanged(coloringProperty, value);
        System.out.println("set " + coloringProperty + " = " + value);
        this.saveArchiveProperty(networkScoreAttribute, coloringProperty, value);
    }

    private void saveArchiveProperty(String networkScoreAttribute, String coloringProperty, Double value) {
        // With a null attribute only the shared options are updated.
        if(networkScoreAttribute == null) {
            return;
        }
        // Each attribute being saved needs an existing archive entry in NetworkSettings.DEFAULT.
        NetworkView archive = NetworkSettings.DEFAULT.getChild(networkScoreAttribute);
        if(archive == null) {
            MiscUtils.throwIllegalStateException("Expected to find archive properties for " + networkScoreAttribute + " but didn\'t!");
        }

        System.err.println("setting archive props for " + networkScoreAttribute + " setting SmartProperties " + archive + ":");
        System.err.println("setting " + coloringProperty + " to " + value);
        archive.putValue(coloringProperty, value);
    }

    private double getCumulativeHigh() {
        // Cumulative defaults come from midRange and enrichment defaults from narrowRange. The
        // Double result is unboxed to double.
        return this.getOrStoreDefault(ENVizConfig.INSTANCE.cumEnrichColoringHighKey, ENVizConfig.INSTANCE.midRange.getY());
    }

    private double getCumulativeLow() {
        return this.getOrStoreDefault(ENVizConfig.INSTANCE.cumEnrichColoringLowKey, ENVizConfig.INSTANCE.midRange.getX());
    }

    private double getEnrichLow() {
        return this.getOrStoreDefault(ENVizConfig.INSTANCE.enrichColoringLowKey, ENVizConfig.INSTANCE.narrowRange.getX());
    }

    private double getEnrichHigh() {
        return this.getOrStoreDefault(ENVizConfig.INSTANCE.enrichColoringHighKey, ENVizConfig.INSTANCE.narrowRange.getY());
    }

    private void storeIfChanged(String coloringProperty, Double value) {
        // Writes only when Double.equals finds a different stored value, so saving the same number
        // again leaves the options untouched.
        if(!value.equals(this.networkProperties.getDouble(coloringProperty))) {
            this.networkProperties.putValue(coloringProperty, value);
        }

    }

    private Double getOrStoreDefault(String coloringProperty, Double value) {
        // A stored value is returned as is. Otherwise the default is written and returned, so the
        // first read fixes the default in the options.
        Double propValue = this.networkProperties.getDouble(coloringProperty);
        if(propValue != null) {
            return propValue;
        } else {
            this.storeIfChanged(coloringProperty, value);
            return value;
        }
    }

    private void applyCumulativeStyles(String attributeName) {
        Map networks = this.collectCumulativeNetworks(attributeName);
        this.applyToNetworks(networks);
    }

    private void applyEnrichmentStyles(String attributeName) {
        Map networks = this.collectEnrichmentNetworks(attributeName);
        this.applyToNetworks(networks);
    }

    private void applyToNetworks(Map networkTypes) {
        if(networkTypes.isEmpty()) {
            return;
        }
        // Views of the current network's kind are updated first under the style already current.
        // That kind is then removed from the freshly built map so the loop skips it.
        CyNetwork originalNetwork = CyUtils.getCurrentNetwork();
        VisualNetworkType originalKind = VisualStyleProvider.defaultProvider.getNetworkKind(AttributeAccess.getNetworkType(originalNetwork));
        List originalNetworks = (List)networkTypes.get(originalKind);
        if(originalNetworks != null) {
            this.updateViews(originalNetworks);
            networkTypes.remove(originalKind);
        }

        Set types = networkTypes.keySet();
        if(types.isEmpty()) {
            return;
        }
        // Other kinds need their own style current while their views update, so the style titled
        // by each kind is set in turn.
        VisualMappingManager vmmServiceRef = CyUtils.getAppAdapter().getVisualMappingManager();
        VisualStyle originalStyle = vmmServiceRef.getCurrentVisualStyle();

        // other network kinds need their own style to be current while their views are updated
        for(VisualNetworkType type : (Set<VisualNetworkType>) types) {
            vmmServiceRef.setCurrentVisualStyle(CyUtils.getVisualStyleByTitle(type.toString()));
            this.updateViews((List)networkTypes.get(type));
        }

        // Restores the original style and refreshes the current network's views under it, because
        // the loop left another style current.
        List current = new ArrayList();
        current.add(originalNetwork);
        vmmServiceRef.setCurrentVisualStyle(originalStyle);
        this.updateViews(current);
    }

    /**
     * Keeps networks whose focused-properties key equals the attribute. The attribute's category
     * picks the types: GO takes ENRICHMENT_GO and CUMULATIVE_GO, PATHWAY takes ENRICHMENT_PATHWAY,
     * GENERIC takes ENRICHMENT_GENERIC, and any other category collects nothing.
     */
    private Map collectCumulativeNetworks(String attribute) {
        HashMap networks = new HashMap();
        Set allNetworks = CyUtils.getAppAdapter().getCyNetworkManager().getNetworkSet();
        AnnotationCategory enrichmentType = DataManager.INSTANCE.getEnrichmentType(attribute);

        for(CyNetwork network : (Set<CyNetwork>) allNetworks) {
            String id = EdgeNeighbors.getFocusedPropertiesKey(network);
            if(!attribute.equals(id)) {
                continue;
            }

            NetworkType type = AttributeAccess.getNetworkType(network);
            switch(enrichmentType) {
                case GO:
                    if(type == NetworkType.ENRICHMENT_GO || type == NetworkType.CUMULATIVE_GO) {
                        this.addNetwork(networks, type, network);
                    }
                    break;
                case PATHWAY:
                    if(type == NetworkType.ENRICHMENT_PATHWAY) {
                        this.addNetwork(networks, type, network);
                    }
                    break;
                case GENERIC:
                    if(type == NetworkType.ENRICHMENT_GENERIC) {
                        this.addNetwork(networks, type, network);
                    }
                    break;
                default:
                    break;
            }
        }
        return networks;
    }

    /**
     * Same filter for enrichment ranges: GO takes PIVOT_GO and PATHWAY takes PATHWAY, while
     * GENERIC and any other category collect nothing.
     */
    private Map collectEnrichmentNetworks(String attributeName) {
        HashMap networks = new HashMap();
        Set allNetworks = CyUtils.getAppAdapter().getCyNetworkManager().getNetworkSet();
        AnnotationCategory enrichmentType = DataManager.INSTANCE.getEnrichmentType(attributeName);

        for(CyNetwork network : (Set<CyNetwork>) allNetworks) {
            String name = EdgeNeighbors.getFocusedPropertiesKey(network);
            if(!attributeName.equals(name)) {
                continue;
            }

            NetworkType networkType = AttributeAccess.getNetworkType(network);
            switch(enrichmentType) {
                case GO:
                    if(networkType == NetworkType.PIVOT_GO) {
                        this.addNetwork(networks, networkType, network);
                    }
                    break;
                case PATHWAY:
                    if(networkType == NetworkType.PATHWAY) {
                        this.addNetwork(networks, networkType, network);
                    }
                    break;
                default:
                    break;
            }
        }
        return networks;
    }

    private void addNetwork(Map networks, NetworkType type, CyNetwork network) {
        // Groups by visual kind rather than network type, so several types can share one list. A
        // kind's list is created on first use.
        VisualNetworkType kind = VisualStyleProvider.defaultProvider.getNetworkKind(type);
        List kindNetworks = (List)networks.get(kind);
        if(kindNetworks == null) {
            kindNetworks = new ArrayList();
            networks.put(kind, kindNetworks);
        }

        kindNetworks.add(network);
    }

    private void updateViews(List networks) {
        CyNetworkViewManager networkViewManager = CyUtils.getAppAdapter().getCyNetworkViewManager();

        for(CyNetwork network : (List<CyNetwork>) networks) {
            for(CyNetworkView view : networkViewManager.getNetworkViews(network)) {
                // Every view of each network gets its style reapplied while its layout is left as
                // it is.
                CyUtils.updateViewSafely(view, StyleFlag.YES, LayoutFlag.NO, null);
            }
        }
    }
}
