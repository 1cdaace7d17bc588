/*
 * Holds a fixed row and column count, with a toString for logging that prints both counts.
 */
package com.telvizo.labs.enviz.data;

public class CountSummary {

    private final int rows;
    private final int cols;

    public CountSummary(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    public final int getRows() {
        return this.rows;
    }

    public final int getCols() {
        return this.cols;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        builder.append(this.getClass().getSimpleName());
        builder.append(' ');
        builder.append("rows: ");
        builder.append(this.rows);
        builder.append(", cols: ");
        builder.append(this.cols);
        // The id is this object's hashCode, which is Object's identity-based value unless a
        // subclass overrides hashCode.
        builder.append(" id: ");
        builder.append(this.hashCode());
        builder.append('}');
        return builder.toString();
    }
}
