/*
 * Draws a horizontal bar with colored markers over a gradient, and converts between mouse pixels
 * and values on the model's range. All geometry derives from getInnerRect: the paint bounds,
 * marker screen points, label positions, hit tests and pixel-to-value conversion. A change to its
 * offsets therefore moves all of them together. Markers are painted in list order, with the
 * selected one drawn last so it sits on top. Selection, cursor and editor-dialog state are changed
 * from outside through the static accessors at the end.
 */
package com.telvizo.labs.enviz.ui.sliders;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class RangeSlider extends JComponent {
  private static final long serialVersionUID = -6071307916604127922L;

  static final Font labelFont = new Font("Helvetica", Font.PLAIN, 10);
  static final Color borderColor = new Color(160, 160, 160); // gray
  static final Color fillColor = new Color(208, 208, 208); // light gray
  static final Color highlightColor = new Color(255, 255, 255); // white
  static final Color shadowColor = new Color(80, 80, 80); // dark

  final private SliderModel model;
  /**
   * The pattern "#" prints whole numbers, and every value formatted here is first rounded to an
   * int by roundToLabel.
   */
  final private DecimalFormat formatter = new DecimalFormat("#");
  final private FontMetrics fontMetrics;

  private ColorAnchor selectedMarker = null;
  /**
   * -1 means no cursor is saved. setHandCursor stores the previous type here so that restoreCursor
   * can put it back.
   */
  private int savedCursorType = -1;

  /**
   * Controls label painting, swatch colors and isSliderEnabled; it is changed through the
   * setEnabled override below.
   */
  private boolean enabled = true; // true if user can operate this slider.
  private JDialog editorDialog = null;
  boolean dragging = false;

  /** @param model the backing slider model of this range slider */
  public RangeSlider(final SliderModel model) {
    this.model = model;
    // Metrics are taken once for the fixed label font, so sizes and label placement do not depend
    // on the component's own font.
    fontMetrics = super.getFontMetrics(labelFont);

    formatter.setParseIntegerOnly(true);
    // UNNECESSARY only ever sees whole values here, because each formatted number comes from
    // roundToLabel as an int.
    formatter.setRoundingMode(RoundingMode.UNNECESSARY);

    addMouseListener(new SliderMouseHandler(this));
    addMouseMotionListener(new SliderMotionHandler(this));
    setFocusable(true);
    setRequestFocusEnabled(true);
    
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Dimension getPreferredSize() {
    // Allows 27 pixels for the bar and marker row plus one text line for the labels; with a
    // 12-pixel font line, the height is 39.
    return new Dimension(58, 27 + fontMetrics.getHeight());
  }
  
  @Override
  public final void setEnabled(final boolean enabled) {
    // Returning early when nothing changed avoids touching the model's selected flag and an extra
    // repaint.
    if (enabled == this.enabled) {
      return;
    }
    this.enabled = enabled;
    model.setSelected(enabled);
    refreshView();
  }

  public final SliderModel getModel() {
    return model;
  }

  public final void refreshView() {
    revalidate();
    repaint();
  }

  private Rectangle getInnerRect() {
    // For a 100x40 component with a 12-pixel font line, this gives x=4, y=2, width 100-4-4-1=91
    // and height 40-12-5-12=11. The rest of the height stays free under the bar for markers and
    // labels.
    Rectangle rect = new Rectangle();
    rect.x = 4;
    rect.y = 2;
    rect.width = getWidth() - rect.x - 4 - 1;
    rect.height = getHeight() - 12 - 5 - fontMetrics.getHeight();

    // take into account ourselves having a border
    Border border = super.getBorder();
    if (border != null) {
      Insets inset = border.getBorderInsets(this);
      rect.x += inset.left;
      rect.y += inset.top;
      // Subtracts only the insets, so the inner rectangle shrinks by the border alone.
      rect.width -= inset.left + inset.right;
      rect.height -= inset.top + inset.bottom;
    }
    return rect;
  }

  @Override
  protected final void paintComponent(final Graphics g) {
    // The paint bounds are the inner rectangle grown by 2 pixels on the top and left and by 3 on
    // the right and bottom.
    Rectangle pb = getPaintBounds();
    final int x = pb.x;
    final int y = pb.y;
    final int width = pb.width;
    final int height = pb.height;
    // paint background
    g.setColor(super.getBackground());
    // The background fill reaches 2 to 3 pixels past the paint bounds, covering the frame lines
    // and the pixels just around them.
    g.fillRect(x - 2, y - 2, width + 5, height + 5);
    // paint borders (dark around top and left, highlight around bottom and right)
    g.setColor(borderColor);
    g.drawLine(x, y, x + width - 1, y);
    g.drawLine(x, y, x, y + height - 1);
    g.setColor(highlightColor);
    g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
    g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
    g.setColor(shadowColor);
    g.drawRect(x + 1, y + 1, width - 3, height - 3);
    
    // paint the step model
    ColorGradient stepModel = model.getStepModel();
    // The gradient fits inside the shadow rectangle drawn at x+1. It starts 2 pixels in and ends 3
    // pixels short of the right and bottom edges.
    stepModel.paintGradient(g, x + 2, y + 2, width - 5, height - 5);

    // paint the markers
    final Rectangle bounds = new Rectangle(x, y, width, height);
    for (ColorAnchor marker : (List<ColorAnchor>) model.getMarkers()) {
      // The selected marker is skipped here and drawn after the loop, so it lies over any
      // neighbours it overlaps.
      if (marker == selectedMarker) {
        continue;
      }
      paintMarker(g, marker, false);
      paintLabel(g, marker, bounds);
    }

    if (selectedMarker != null) {
      paintMarker(g, selectedMarker, true);
      paintLabel(g, selectedMarker, bounds);
    }
  }

  private Rectangle getPaintBounds() {
    Rectangle in = getInnerRect();
    return new Rectangle(in.x - 2, in.y - 2, in.width + 5, in.height + 5);
  }

  /** Paints the marker's value label below the slider, unless the slider is disabled. */
  private void paintLabel(final Graphics g, final ColorAnchor marker, final Rectangle paintBounds) {
    if (!enabled) {
      // don't render a label
      return;
    }
    g.setColor(shadowColor);
    g.setFont(labelFont);
    String text = formatter.format(roundToLabel(marker.getPosition()));
    Point pos = labelPosition(marker, paintBounds, text);
    g.drawString(text, pos.x, pos.y);
  }

  /**
   * Rounds to the nearest whole number and, if rounding pushed the value past a range bound, steps
   * it one back inside. For a range of 0.3 to 5.7, 0.4 rounds to 0, which is below 0.3, giving 1;
   * 5.6 rounds to 6, which is above 5.7, giving 5.
   */
  private int roundToLabel(final double val) {
    final ValueRange range = model.getSource().getRange();
    final double upper = range.getMax();
    final double lower = range.getMin();
    double n = Math.round(val);
    if (n < lower) {
      n = n + 1;
    }
    if (n > upper) {
      n = n - 1;
    }
    return (int)n;
  }

  /** fixed y for affixing label below the markers. */
  private Point labelPosition(final ColorAnchor marker, Rectangle paintBounds, final String label) {
    // The text baseline sits 12 pixels plus the font ascent below the paint-bounds height, under
    // the marker squares. x starts at the marker tip and is clamped so the whole label stays
    // inside the paint bounds. With bounds x=2, width 96, a 20-pixel label and a tip at 90, x
    // becomes 2+96-20=78.
    final int labelWidth = fontMetrics.stringWidth(label);
    final int y = paintBounds.height + fontMetrics.getAscent() + 12;
    int x = getScreenPoint(marker).x;

    if (x < paintBounds.x) {
      x = paintBounds.x;
    } else if (x + labelWidth > paintBounds.x + paintBounds.width) {
      x = paintBounds.x + paintBounds.width - labelWidth;
    }

    return new Point(x, y);
  }

  /** @param marker if null, then just returns the y value. */
  private Point getScreenPoint(final ColorAnchor marker) {
    Point p = new Point();
    Rectangle r = getInnerRect();
    // A null marker leaves x at 0, so only the row y is meaningful.
    if (marker != null) {
      // normalize gives the marker's fraction of the range. If it returns 0.25, an inner rectangle
      // at x=4 with width 91 puts the tip at 4+(int)22.75=26.
      double percent = model.getSource().getRange().normalize(marker.getPosition());
      p.x = r.x + (int)(r.width * percent);
    }
    // Marker tips sit 2 pixels below the inner rectangle.
    p.y = r.y + r.height + 2;
    return p;
  }

  private double pixelToValue(final int xPos) {
    Rectangle r = getInnerRect();
    // Inverse of getScreenPoint: the pixel offset becomes a fraction of the inner width, which
    // denormalize maps back to a range value. Pixels left or right of the bar give fractions below
    // 0 or above 1.
    double position = (double)(xPos - r.x) / (double)r.width;
    return model.getSource().getRange().denormalize(position);
  }

  /**
   * Draws a triangle tip 8 pixels wide at the marker point, with an 8x8 square below it. The
   * shapes are beveled with highlight and border lines, and a 5x5 swatch of the marker color sits
   * inside the square. The whole shape spans 12 pixels down from the tip. A highlighted marker
   * gets a dark tip and no base line under the triangle.
   */
  private void paintMarker(final Graphics g, final ColorAnchor marker, final boolean isHighlighted) {
    Point p = getScreenPoint(marker);
    final int x = p.x;
    final int y = p.y;

    // upper triangle for marker selection
    g.setColor(isHighlighted ? shadowColor : fillColor);
    int[] xx = new int[] {x - 4, x, x + 4};
    int[] yy = new int[] {y + 4, y, y + 4};
    g.fillPolygon(xx, yy, 3);
    g.setColor(shadowColor);
    g.drawPolygon(xx, yy, 3);
    g.setColor(highlightColor);
    g.drawLine(x, y + 1, x - 4 + 2, y + 4 - 1);
    g.setColor(borderColor);
    g.drawLine(x + 1, y + 2, x + 4 - 2, y + 4 - 1);
    if (!isHighlighted) {
      g.drawLine(x - 4 + 2, y + 4 - 1, x + 4 - 2, y + 4 - 1);
    }

    // lower square section of marker
    g.setColor(fillColor);
    g.fillRect(x - 4, y + 4, 8, 8);
    g.setColor(shadowColor);
    g.drawRect(x - 4, y + 4, 8, 8);
    g.setColor(highlightColor);
    g.drawLine(x - 4 + 1, y + 4 + 1, x + 4 - 1, y + 4 + 1);
    g.drawLine(x - 4 + 1, y + 4 + 1, x - 4 + 1, y + 12 - 1);
    g.setColor(borderColor);
    g.drawLine(x - 4 + 2, y + 12 - 1, x + 4 - 1, y + 12 - 1);
    g.drawLine(x + 4 - 1, y + 4 + 2, x + 4 - 1, y + 12 - 1);

    // the colored square
    setPaintColor(g, marker.getColor());
    g.fillRect(x - 4 + 2, y + 4 + 2, 5, 5);
  }

  private void setPaintColor(final Graphics g, final Color color) {
    // A disabled slider shows every swatch in gray instead of the marker's own color.
    if (enabled) {
      g.setColor(color);
    } else {
      g.setColor(Color.gray);
    }
  }

  private boolean isWithinSliderRow(final int yPos) {
    // The hit row runs from the marker tips down 12 pixels, the same height as a drawn marker.
    int miny = getScreenPoint(null).y;
    int TICK_SIZE = 12;
    return miny <= yPos && yPos <= miny + TICK_SIZE;
  }

  private ColorAnchor findMarkerAt(final int xPos, int yPos) {
    if (!isWithinSliderRow(yPos)) {
      return null;
    }
    // Markers are tested in list order, and the first one whose tip is within 4 pixels of xPos is
    // returned.
    for (ColorAnchor marker : (List<ColorAnchor>) model.getMarkers()) {
      Point p = getScreenPoint(marker);
      if (p.x - 4 <= xPos && xPos <= p.x + 4) {
        return marker;
      }
    }
    return null;
  }

  // opens an editor dialog for a marker, placed at the marker's label.
  private void showEditor(final ColorAnchor marker) {
    Rectangle paintBounds = getPaintBounds();
    // Each call creates a new undecorated dialog and stores it in editorDialog, where the static
    // accessors can read or replace it.
    editorDialog = new JDialog();
    editorDialog.setUndecorated(true);

    final JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new BorderLayout());

    String label = formatter.format(roundToLabel(marker.getPosition()));
    Point pos = labelPosition(marker, paintBounds, label);
    // The label position is in component coordinates; converting it to screen coordinates places
    // the dialog over the label.
    SwingUtilities.convertPointToScreen(pos, this);

    dialogPanel.add(createEditorField(label, marker), BorderLayout.CENTER);
    editorDialog.add(dialogPanel);
    
    editorDialog.setSize(editorDialog.getPreferredSize());
    editorDialog.setLocation(pos);
    editorDialog.setVisible(true);
    
  }

  private JFormattedTextField createEditorField(final String label, final ColorAnchor marker) {
    final JFormattedTextField editor = new JFormattedTextField();
    editor.setText(label);
    // Two extra columns leave room to type a value slightly longer than the current label.
    editor.setColumns(label.length() + 2);
    editor.setEditable(true);
    editor.setEnabled(true);
    editor.setFont(new Font("Dialog", Font.BOLD, 10));
    // The same verifier checks the text when focus leaves the field and also receives the action
    // event fired on Enter.
    RangeInputVerifier verifier = new RangeInputVerifier(this, marker);

    editor.setInputVerifier(verifier);
    editor.addActionListener(verifier);
    return editor;
  }
  

  /**
   * Values outside the range are clamped to the nearest bound.
   */
  private double clampToRange(double n) {
    // For a range of 0 to 10, -3 becomes 0 and 12 becomes 10. Unlike roundToLabel, this snaps
    // exactly to the bounds.
    final ValueRange range = model.getSource().getRange();
    double lower = range.getMin();
    double upper = range.getMax();
    if (n < lower) {
      n = lower;
    } else if (n > upper) {
      n = upper;
    }
    return n;
  }

  private void setHandCursor() {
    // Only the first switch to the hand cursor saves the prior type; repeated calls while it is
    // shown keep the saved one.
    if (getCursor().getType() == Cursor.HAND_CURSOR) {
      return;
    }
    savedCursorType = getCursor().getType();
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  private void restoreCursor() {
    // There is nothing to restore unless setHandCursor saved a type since the last restore.
    if (savedCursorType == -1) {
      return;
    }
    setCursor(Cursor.getPredefinedCursor(savedCursorType));
    savedCursorType = -1;
  }

  // accessors used by the slider's mouse listeners and marker editor

  static final boolean isSliderEnabled(final RangeSlider slider) {
    return slider.enabled;
  }

  static final ColorAnchor markerAt(final RangeSlider slider, final int xPos, final int yPos) {
    return slider.findMarkerAt(xPos, yPos);
  }

  /**
   * Returns the marker passed in so callers can assign and use it in one expression. Passing null
   * clears the selection, so no marker is drawn highlighted.
   */
  static final ColorAnchor setSelectedMarker(final RangeSlider slider, final ColorAnchor marker) {
    slider.selectedMarker = marker;
    return marker;
  }

  static final ColorAnchor getSelectedMarker(final RangeSlider slider) {
    return slider.selectedMarker;
  }

  static final void restoreCursorOf(final RangeSlider slider) {
    slider.restoreCursor();
  }

  static final SliderModel modelOf(final RangeSlider slider) {
    return slider.model;
  }

  static final void showEditorFor(final RangeSlider slider, final ColorAnchor marker) {
    slider.showEditor(marker);
  }

  static final JDialog getEditorDialog(final RangeSlider slider) {
    return slider.editorDialog;
  }

  static final JDialog setEditorDialog(final RangeSlider slider, final JDialog dialog) {
    slider.editorDialog = dialog;
    return dialog;
  }

  static final int labelValueOf(final RangeSlider slider, final double val) {
    return slider.roundToLabel(val);
  }

  static final void setHandCursorOf(final RangeSlider slider) {
    slider.setHandCursor();
  }

  /**
   * The result is not clamped; pass it through clampValue to keep it within the range.
   */
  static final double valueAtPixel(final RangeSlider slider, final int xPos) {
    return slider.pixelToValue(xPos);
  }

  static final double clampValue(final RangeSlider slider, final double n) {
    return slider.clampToRange(n);
  }
}
