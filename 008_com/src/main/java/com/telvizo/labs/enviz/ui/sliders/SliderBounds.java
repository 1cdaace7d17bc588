package com.telvizo.labs.enviz.ui.sliders;

import com.telvizo.labs.enviz.data.Range;

/// Bounds of a slider; a range no wider than 0.5 is widened to a width of 1.
public class SliderBounds extends Range {
  /** Make a new instance with the same bounds as the given range */
  public SliderBounds(final Range bounds) {
    // Rechecks and widens the bounds taken from the range.
    this(bounds.getX(), bounds.getY());
  }
  
  /// Throws IllegalArgumentException if lower bound > upper bound.
  public SliderBounds(final double lower, final double upper) {
    super(lower, upper);
    // The check comes after the super call, so invalid bounds reach Range before the exception is
    // thrown.
    if (lower > upper) {
      throw new IllegalArgumentException ("SliderBounds, lowerBound (" + lower + ") was > upperbound (" + upper + ")!");
    }
    final double range = upper - lower;
    if (range <= 0.5) { // widen to a width of 1 around the center
      // Pads each side by half of the missing width; e.g. 2..2.2 has range 0.2, gets 0.4 per side,
      // and becomes 1.6..2.6.
      this.coordX = lower - (0.5 - (range) * 0.5);
      this.coordY = upper + (0.5 - (range) * 0.5);
    }    
  }
  
  /// Returns whether the two bounds are more than 0.5 apart.
  public static final boolean isWideRange(final double lowerBound, final double upperBound) {
    // Uses the absolute difference, so reversed bounds are measured the same way.
    return Math.abs(upperBound - lowerBound) > 0.5;
  }
}
