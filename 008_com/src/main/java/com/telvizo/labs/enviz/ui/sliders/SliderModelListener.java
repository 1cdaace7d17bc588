package com.telvizo.labs.enviz.ui.sliders;

/** Notified when a slider model has changed. */
public interface SliderModelListener {
  /**
   * The flag is passed through as given by fireChanged.
   */
  public void onChanged(boolean changed);
}
