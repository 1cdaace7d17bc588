package com.telvizo.labs.enviz.enrichment;

/**
 * Essentially a Pair object that holds a data value and an index.
 */
class ValueIndexPair implements Comparable {

    /**
     * The value is compared with Float.compareTo, so NaN sorts after all numbers and -0.0 sorts
     * before 0.0.
     */
    float value;
    int index;

    ValueIndexPair(float value, int index) {
        this.value = value;
        this.index = index;
    }

    /**
     * @return the index
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Compare by value.
     *
     * @param other the other value
     * @return the int
     */
    public final int compareByValue(ValueIndexPair other) {
        return Float.valueOf(this.value).compareTo(other.value);
    }

    /**
     * An object that is not a ValueIndexPair makes this throw ClassCastException.
     */
    @Override
    public final int compareTo(Object obj) {
        return compareByValue((ValueIndexPair) obj);
    }
}
