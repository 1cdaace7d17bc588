/*
 * Gathers, into a caller-supplied list, the absolute values of visited attribute entries whose
 * magnitude is above a threshold. visit casts the untyped outer key, inner key and value, then
 * hands them to collectLargeValues, which ignores both keys and looks only at the value.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.data.AttributeWriter;

import java.util.List;

class AbsoluteValueCollector implements AttributeWriter {

    private final List values;
    private final double threshold;
    final EnrichmentBoundsManager manager;

    public AbsoluteValueCollector(EnrichmentBoundsManager manager, List values, double threshold) {
        this.manager = manager;
        this.values = values;
        this.threshold = threshold;
    }

    public final void collectLargeValues(String key, String name, Double value) {
        // A null value adds nothing, so entries without a value never reach the list.
        if (value == null) return;
        double absvalue = Math.abs(value);
        // The test is strict: with threshold 2.0, a value of -3.5 adds 3.5, but 2.0 or -2.0 adds
        // nothing.
        if (absvalue > threshold) {
            values.add(absvalue);
        }
    }

    @Override
    public final void visit(Object outerKey, Object innerKey, Object value) {
        // cast arguments to appropriate types of this implementation of the interface
        collectLargeValues((String)outerKey, (String)innerKey, (Double)value);
    }
}
