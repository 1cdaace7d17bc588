/*
 * Registered as the equation NormalizeCumEnrichColoring. Each evaluation looks up the cumulative
 * range in VisualizationStyles.defaultInstance, so a change to a stored range alters the next
 * result without rebuilding the function.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.data.Range;

import org.cytoscape.equations.AbstractFunction;
import org.cytoscape.equations.ArgDescriptor;
import org.cytoscape.equations.ArgType;
import org.cytoscape.equations.FunctionUtil;

/**
 * Equation function that maps a cumulative enrichment value into 0..1, using the cumulative range
 * stored for the named archive.
 */
public class CumulativeFunction extends AbstractFunction {
    public CumulativeFunction() {
        // The descriptor order fixes the argument positions: evaluateFunction reads the value from
        // args[0] and the archive name from args[1].
        super(new ArgDescriptor[]{
                new ArgDescriptor(ArgType.FLOAT, "CumEnrichmentValue", "A cumulative enrichment value."),
                new ArgDescriptor(ArgType.STRING, "vaName", "Visual archive name.")
        });
    }

    public final String getName() {
        return "NormalizeCumEnrichColoring";
    }

    @Override
    public final String getFunctionSummary() {
        return "Return normalized cumulative enrichment value based on current boundaries.";
    }

    public final Class getReturnType() {
        return Double.class;
    }

    @Override
    public final Object evaluateFunction(Object[] args) {
        Double rawvalue = FunctionUtil.getArgAsDouble(args[0]);
        String archiveName = FunctionUtil.getArgAsString(args[1]);

        Range  range = VisualizationStyles.defaultInstance.getCumulativeRangeByPath(archiveName);
        // With no stored range for the name the result is -1.0, a value that lies outside the
        // normal 0..1 output.
        if (range == null) return -1.0d;
        double slope = (range.getY() - range.getX());
        // Measures the value from getX() across the width getY() - getX(). For example, range (2,
        // 6) with value 5 gives (5 - 2) / 4 = 0.75. A zero-width range such as (4, 4) becomes a
        // step: 1.0 above 4 and 0.0 at or below 4.
        double value = slope == 0.0d ? (rawvalue > range.getX() ? 1.0d : 0.0d)
                : (rawvalue - range.getX())/ slope;
        // Clamps to 0..1: with range (2, 6), the value 8 gives 1.5 and returns 1.0, while the
        // value 0 gives -0.5 and returns 0.0.
        return  new Double(Math.min(Math.max(value, 0.0d), 1.0d));
    }

}
