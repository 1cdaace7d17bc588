package com.telvizo.labs.enviz.ui.model;

/**
 * Singleton path setting for the sample input file.
 */
public class SampleInputPath extends PathSetting {
  
  /** Instance of PathSetting subclass */
  public static final SampleInputPath INSTANCE = new SampleInputPath();

}
