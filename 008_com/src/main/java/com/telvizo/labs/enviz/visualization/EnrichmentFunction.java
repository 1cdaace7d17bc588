/*
 * Registered as the equation NormalizeEnrichColoring. It rescales a value into 0..1 against the
 * enrichment range that VisualizationStyles.defaultInstance holds for an archive name, looking the
 * range up afresh on every evaluation.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.data.Range;

import org.cytoscape.equations.AbstractFunction;
import org.cytoscape.equations.ArgDescriptor;
import org.cytoscape.equations.ArgType;
import org.cytoscape.equations.FunctionUtil;

/**
 * Works like CumulativeFunction, but reads the archive's enrichment range instead of its
 * cumulative range.
 */
public class EnrichmentFunction extends AbstractFunction {
    public EnrichmentFunction() {
        // The value is read from args[0] and the archive name from args[1], matching the order of
        // these descriptors.
        super(new ArgDescriptor[]{
                new ArgDescriptor(ArgType.FLOAT, "EnrichmentValue", "An enrichment value."),
                new ArgDescriptor(ArgType.STRING, "vaName", "Visual archive name.")
        });
    }

    public final String getName() {
            return "NormalizeEnrichColoring";
    }

    @Override
    public final String getFunctionSummary() {
        return "Return normalized enrichment value based on current boundaries.";
    }

    public final Class getReturnType() { return Double.class; }

    @Override
    public final Object evaluateFunction(Object[] args) {
        Double rawvalue = FunctionUtil.getArgAsDouble(args[0]);
        String archiveName = FunctionUtil.getArgAsString(args[1]);

        Range  range = VisualizationStyles.defaultInstance.getEnrichmentRangeByPath(archiveName);
        // When the archive has no stored enrichment range, the function returns -1.0, which lies
        // outside 0..1.
        if (range == null) return -1.0d;
        double slope = (range.getY() - range.getX());
        // For example, range (-1, 3) with value 0 gives (0 + 1) / 4 = 0.25. A range of zero width,
        // such as (1, 1), gives 1.0 only for values above 1.
        double value = slope == 0.0d ? (rawvalue > range.getX() ? 1.0d : 0.0d)
                : (rawvalue - range.getX())/ slope;
        // Clamps the result: with range (-1, 3), a value of 5 gives 1.5 and returns 1.0.
        return  new Double(Math.min(Math.max(value, 0.0d), 1.0d));
    }

}
