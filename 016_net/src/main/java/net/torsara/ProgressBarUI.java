package net.torsara;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * A flat progress bar: the bar in the foreground color on the background color, with black text on both.
 */
public class ProgressBarUI extends BasicProgressBarUI {
  
  @Override
  protected Color getSelectionForeground() {
    return Color.BLACK;
  }
  
  @Override
  protected Color getSelectionBackground() {
    return Color.BLACK;
  }
}
