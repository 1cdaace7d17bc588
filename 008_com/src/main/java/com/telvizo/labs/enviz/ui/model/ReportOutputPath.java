/*
 * Shared singleton for the report output path, with a volatile enabled flag so that writes are
 * visible to readers on other threads.
 */
package com.telvizo.labs.enviz.ui.model;

public class ReportOutputPath extends PathSetting {
  
  /** Instance of PathSetting subclass */
  public static final ReportOutputPath INSTANCE = new ReportOutputPath();

  private volatile boolean enabled = true;

  public final void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }
  
  public final boolean isEnabled() {
    return enabled;
  }

}
