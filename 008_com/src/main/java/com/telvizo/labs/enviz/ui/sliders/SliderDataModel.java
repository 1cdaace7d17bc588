package com.telvizo.labs.enviz.ui.sliders;

import java.util.HashSet;
import java.util.Set;

import com.telvizo.labs.enviz.data.Range;

/**
 * Implement a data source for the sliders.
 */
public class SliderDataModel implements SliderDataSource {
    
    protected Set observers = new HashSet();
    /**
     * Built lazily by getRange; null means it must be rebuilt from min and max.
     */
    protected ValueRange range = null;
    private double min;
    private double max;
    
    /**
     * min comes from data.getX() and max from data.getY(); their order is not checked.
     */
    public SliderDataModel(final Range data) {
        this.min = data.getX();
        this.max = data.getY();
    }

    /**
     * Called when the range of data ({@link ValueRange} object) changes
     * or needs to be re-calculated. 
     */
    @Override
    public final void updateFromData(final Range data) {
        this.min = data.getX();
        this.max = data.getY();
        // Old ValueRange objects keep the old bounds; only the next getRange sees the new ones.
        invalidate();
    }

    protected final void invalidate() {
        this.range = null;
    }

    /**
     * Get the immutable data range of the underlying data.
     * @return the cached range, created on first use
     */
    @Override
    public final ValueRange getRange() {
        if (this.range == null) {
            this.range = new ValueRange(min, max);
        }
        return this.range;
    }

}
