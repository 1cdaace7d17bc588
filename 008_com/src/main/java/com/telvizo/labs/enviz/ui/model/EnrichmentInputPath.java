/*
 * Shared singleton holding the enrichment input file path setting.
 */
package com.telvizo.labs.enviz.ui.model;

public class EnrichmentInputPath extends PathSetting {
  
  /** Instance of PathSetting subclass */
  public static final EnrichmentInputPath INSTANCE = new EnrichmentInputPath();

}
