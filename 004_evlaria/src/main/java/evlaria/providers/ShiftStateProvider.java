/*
 * Reports whether a shift is currently on, as one boolean.
 */
package evlaria.providers;

public interface ShiftStateProvider {
    boolean isOnShift();
}
