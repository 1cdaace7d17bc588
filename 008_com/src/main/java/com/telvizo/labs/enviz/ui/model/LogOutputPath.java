package com.telvizo.labs.enviz.ui.model;

/**
 * Singleton path setting for the log output file.
 */
public class LogOutputPath extends PathSetting {
  
  /** Instance of PathSetting subclass */
  public static final LogOutputPath INSTANCE = new LogOutputPath();

}
