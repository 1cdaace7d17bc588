package org.cytoscape.equations;

import java.util.List;

// Stand-in for the Cytoscape 3 equations API: a compiled call of one function on constants and $column references; a table cell holding it shows its value.
public final class Equation {
    private final String text;
    private final Function function;
    private final List<Object> args;
    private final Class<?> type;

    /** Each of args is a constant, or a Reference to a column of the row it is evaluated in. */
    public Equation(String text, Function function, List<Object> args, Class<?> type) {
        this.text = text;
        this.function = function;
        this.args = args;
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }

    /** Evaluates the equation with the values of the referenced columns. */
    public Object evaluate(java.util.function.Function<String, Object> columnValues) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            Object arg = args.get(i);
            if (arg instanceof Reference) {
                values[i] = columnValues.apply(((Reference) arg).column);
                if (values[i] == null)
                    return null;
            } else
                values[i] = arg;
        }
        return function.evaluateFunction(values);
    }

    @Override
    public String toString() {
        return text;
    }

    /** A $column argument. */
    public static final class Reference {
        final String column;

        public Reference(String column) {
            this.column = column;
        }
    }
}
