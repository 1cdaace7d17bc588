package net.utils;

import java.awt.Color;

/**
 * Colors by their Netscape names.
 */
public final class NetscapeColor {
  
  public static final Color WHITE = new Color(0xFFFFFF);
  
  public static final Color LIGHTGREEN = new Color(0x90EE90);
  
  /**
   * The constructor
   */
  private NetscapeColor() {
    
  }
}
