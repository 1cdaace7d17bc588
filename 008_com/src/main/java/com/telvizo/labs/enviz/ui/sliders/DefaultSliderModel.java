/*
 * Slider model that keeps its markers in a list and builds a ColorGradient from the source's range
 * lazily, caching it until reset. Adding a marker or firing a change drops the cached gradient, so
 * the next getStepModel call builds a new one with the source's current range.
 */
package com.telvizo.labs.enviz.ui.sliders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultSliderModel implements SliderModel {
  private SliderDataSource source;

  /** listeners notified by fireChanged */
  private final Set listeners = new HashSet();
  private ColorGradient stepModel = null; // recreated on demand when null
  
  /**
   * Returned directly by getMarkers, so markers added through that list skip the cache reset that
   * addMarker performs.
   */
  private final List markers = new ArrayList();
  private double position = 1;
  private boolean selected = true;
  
  /**
   * @param source The source that this model is to be associated with.
   */
  public DefaultSliderModel(final SliderDataSource source) {
    this.source = source;
  }
  
  @Override
  public final SliderDataSource getSource() {
    return source;
  }
  
  @Override
  public final void reset() {
    stepModel = null;
  }
  
  @Override
  public final ColorGradient getStepModel() {
    if (stepModel == null) {
      stepModel = new ColorGradient(source.getRange(), this);
    }
    return stepModel;
  }
  
  @Override
  public final List getMarkers() {
    return markers;
  }
  
  @Override
  public final void addMarker(final ColorAnchor marker) {
    markers.add(marker);
    reset();
  }
  

  @Override
  public final double getPosition() {
    return position;
  }

  @Override
  public final void setSelected(final boolean selected) {
    this.selected = selected;
  }

  @Override
  public final boolean isSelected() {
    return selected;
  }
  
  @Override
  public final void fireChanged(final boolean hasMoved) {
    // The reset comes before the listeners run, so any getStepModel call they make gets a freshly
    // built gradient.
    reset(); for (SliderModelListener listener : (Set<SliderModelListener>) listeners) {
      listener.onChanged(hasMoved);
    }
  }
}
