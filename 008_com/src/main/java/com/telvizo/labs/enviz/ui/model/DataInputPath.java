package com.telvizo.labs.enviz.ui.model;

public class DataInputPath extends PathSetting {
  
  /** Instance of PathSetting subclass */
  public static final DataInputPath INSTANCE = new DataInputPath();

}
