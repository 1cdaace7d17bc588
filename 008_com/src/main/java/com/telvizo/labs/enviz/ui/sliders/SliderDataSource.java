package com.telvizo.labs.enviz.ui.sliders;

import com.telvizo.labs.enviz.data.Range;

/**
 * Supply information from the sliders about the color gradient in use.
 * @see ValueRange
 */
public interface SliderDataSource {

    /**
     * Takes new bounds from data; SliderDataModel drops its cached range so the next getRange
     * rebuilds it.
     */
    void updateFromData(Range data);
    
    /**
     * Return a {@link ValueRange} that describes the range of the data
     * covered by the sliders.
     * 
     * @return a {@link ValueRange} that records the data range
     */
    ValueRange getRange();
}
