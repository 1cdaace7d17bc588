package com.telvizo.labs.enviz.ui.sliders;

/**
 * An object to record the range of values covered by slider(s).
 * Use {@link SliderDataSource} to retrieve an object of this type. 
 * @see ColorGradient
 */
public class ValueRange {
    
    /**
     * Fixed at construction; min is not checked to be below max.
     */
    private final double min;
    private final double max;

    public ValueRange(final double _min,final double _max) {
        this.min = _min;
        this.max = _max;
    }

    public final double getMin() {
        return this.min;
    }

    public final double getMax() {
        return this.max;
    }

    /**
     * Return the normalized representation of the given position
     * within this range. The normalized value runs from 0.0 (for min) 
     * to 1.0 (for max).
     * @param pos a value within this range
     * @return the normalized value
     */
    public final double normalize(final double pos) {
        final double min = this.getMin();
        final double max = this.getMax();
        // Example: in range 10..30, pos 15 gives 0.25. Values outside the range give results below
        // 0 or above 1, and min == max divides by zero.
        return (pos - min) / (max - min);
    }
    
    /**
     * Return the de-normalized representation of the given normalized value
     * within this range. The normalized value runs from 0.0 (for min) 
     * to 1.0 (for max).
     * @param pos a normalized value
     * @return the corresponding value within this range
     */
    public final double denormalize(final double pos) {
        final double min = this.getMin();
        final double max = this.getMax();
        // Inverse of normalize: in range 10..30, 0.25 gives 15.
        return min + pos * (max - min);
    }
}
