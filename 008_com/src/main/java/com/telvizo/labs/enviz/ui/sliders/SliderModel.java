package com.telvizo.labs.enviz.ui.sliders;

import java.util.List;

/**
 * Model behind a RangeSlider; the marker list holds SliderMarker objects.
 */
public interface SliderModel {
  public List getMarkers();

  public double getPosition();
  
  public SliderSource getSource();
  
  public StepModel getStepModel();
  
  /** Resets the step model and notifies the change listeners. */
  public void fireChanged(boolean changed);
  
  public void reset();
  public void addMarker(SliderMarker marker);
  public void setSelected(boolean b);
  public boolean isSelected();
}
