/*
 * Sort order expressed as a sign. Multiplying a comparison result by it keeps the order or
 * reverses it.
 */
package evlaria.util;

/**
 * @see #getMultiplier()
 */
public enum SortDirection {
    /**
     * Multiplier of 1
     */
    ASCENDING(1),
    /**
     * Multiplier of -1
     */
    DESCENDING(-1);

    private final int directionMultiplier;

    SortDirection(int directionMultiplier) {
        this.directionMultiplier = directionMultiplier;
    }

    public int getMultiplier() {
        return directionMultiplier;
    }
}
