/*
 * Immutable column name and value, paired for sorting a correlation row, with a reference to the
 * Correlations that built it.
 */
package com.telvizo.labs.enviz.data;

public final class RankedValue {

    private final String name;
    private final Double value;

    final Correlations owner;
    
    public RankedValue(Correlations owner, String name, Double value) {
        this.owner = owner;
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }
    
    public final Double getValue() {
        return value;
    }
}
