// Stand-in for the Cytoscape 3 equations API: converts function arguments.
package org.cytoscape.equations;

public final class FunctionUtil {
    private FunctionUtil() {
    }

    public static double getArgAsDouble(Object arg) {
        if (arg instanceof Number)
            return ((Number) arg).doubleValue();
        if (arg instanceof Boolean)
            return (Boolean) arg ? 1.0 : 0.0;
        return Double.parseDouble(arg.toString().trim());
    }

    public static String getArgAsString(Object arg) {
        if (arg instanceof Double && ((Double) arg) == Math.rint((Double) arg) && !((Double) arg).isInfinite())
            return Long.toString(((Double) arg).longValue());
        return arg.toString();
    }
}
