package com.telvizo.labs.enviz.ui.model;

/**
 * Singleton path setting for the control input file.
 */
public class ControlInputPath extends PathSetting {
  
  /** Instance of PathSetting subclass */
  public static final ControlInputPath INSTANCE = new ControlInputPath();

}
