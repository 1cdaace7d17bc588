package com.telvizo.labs.enviz.ui.sliders;

import java.util.List;

/**
 * Model behind a RangeSlider; the marker list holds ColorAnchor objects.
 */
public interface SliderModel {
  public List getMarkers();

  public double getPosition();
  
  public SliderDataSource getSource();
  
  public ColorGradient getStepModel();
  
  /** Resets the step model and notifies the change listeners. */
  public void fireChanged(boolean changed);
  
  public void reset();
  public void addMarker(ColorAnchor marker);
  public void setSelected(boolean b);
  public boolean isSelected();
}
