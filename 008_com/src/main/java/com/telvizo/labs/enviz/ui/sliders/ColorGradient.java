package com.telvizo.labs.enviz.ui.sliders;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.List;

/**
 * This object provides the mapping of value range to color within a slider.
 * @see SliderModel
 * @see ValueRange
 */
public class ColorGradient {
    /**
     * Stateless, so a single shared instance serves every gradient.
     */
    private static final AnchorComparator anchorOrder = new AnchorComparator();
    
    private final ValueRange range;
    private final SliderModel scheme;
    /**
     * colors and positions are parallel arrays sorted by ascending anchor position; positions are
     * normalized to the value range.
     */
    private final Color[] colors;
    private final double[] positions;

    /**
     * Constructor
     * @param _stats material to base the gradient on
     * @param _scheme the color scheme with which to build the gradient
     */
    public ColorGradient(final ValueRange _stats,final SliderModel _scheme) {
        if (_stats == null) {
            throw new IllegalArgumentException("_stats == null");
        }
        this.range = _stats;
		if (_scheme == null) {
		    throw new IllegalArgumentException("_scheme == null");
        }
		this.scheme = _scheme;
        List anchorList = _scheme.getMarkers();
        if (anchorList == null) {
            throw new IllegalArgumentException("_scheme.getAnchors() == null");
        }
        // Sorting a copy leaves the model's list order unchanged; colorAt's binarySearch needs
        // ascending positions.
        final ColorAnchor[] anchors = (ColorAnchor[]) anchorList.toArray(new ColorAnchor[0]);
        Arrays.sort(anchors,anchorOrder);
        final int count = anchors.length;
        // With no anchor there would be no color to return at any point.
        if (count < 1) {
            throw new IllegalArgumentException("color _scheme must have at least 1 anchor");
        }
		colors = new Color[count];
		positions = new double[count];
        for (int i = 0 ; i < count ; i++) {
            colors[i] = anchors[i].getColor();
            // Example: in range 0..200, an anchor at 50 is stored as 0.25.
            positions[i] = _stats.normalize(
                    anchors[i].getPosition());
        }
    }

    private Color colorAt(final double _position) {
        int index;
        double pos = _position;
        // The pixel fraction is raised to the power scheme.getPosition() before lookup: with
        // exponent 2, 0.5 becomes 0.25, and exponent 1 keeps it linear.
        pos =  Math.pow(pos,scheme.getPosition());
        // A negative result encodes -(insertion point) - 1.
        index = Arrays.binarySearch(positions,pos);
        if (0 <= index) {
            return colors[index];
        }
        // Not a direct match - this is likely situation, so interpolate
        // the color
        index = -index - 1;
        // index is now the first anchor above pos, and the one before it is the first below.
        int ceilingAnchor = index;
        int floorAnchor = index -1;
        // Bound cases for floor and ceiling anchors
        if (floorAnchor < 0) {
            // Before the first anchor or past the last, the end color is held flat.
            return colors[0];
        }
        if (colors.length <= ceilingAnchor) {
            return colors[colors.length - 1];
        }
        final double posZeroToOne = (pos - positions[floorAnchor]);
        final double range = (positions[ceilingAnchor] - positions[floorAnchor]);
        final double position = posZeroToOne / range;
        // The ceil* values hold the lower anchor's color and floor* the upper's. Example: halfway
        // from (255,0,0) to (0,0,255) gives (128,0,127), since the cast truncates toward zero.
        final int ceilRed = colors[floorAnchor].getRed();
        final int floorRed = colors[ceilingAnchor].getRed();
        final int ceilGreen = colors[floorAnchor].getGreen();
        final int floorGreen = colors[ceilingAnchor].getGreen();
        final int ceilBlue = colors[floorAnchor].getBlue();
        final int floorBlue = colors[ceilingAnchor].getBlue();
        return new Color(ceilRed + (int) (position * (floorRed - ceilRed)),
                         ceilGreen + (int) (position * (floorGreen - ceilGreen)),
                         ceilBlue + (int) (position * (floorBlue - ceilBlue)));
    }

    /**
     * Render the gradient onto the graphics object.
     * @param g2d Graphics object to render to
     * @param xPadding amount of padding to expect on x axis
     * @param yPadding padding on y axis
     * @param width width of the rendered panel
     * @param height height of the rendered panel
     */
    public final void paintGradient(final Graphics g2d,
    		final int xPadding,
    		final int yPadding,
    		final int width,
       		final int height
        ) {
        final int range = width;
        Color aColor;
		
        // Draws width + 1 vertical lines from xPadding to xPadding + width, each colored by i /
        // width.
        for (int i = 0; i <= range; i++) {
            aColor = colorAt((double) i / (double) range);
            applyColor(g2d,aColor);
            g2d.drawLine(xPadding + i,
                        yPadding,
                        xPadding + i,
                        yPadding + height);
        }
    }

    /**
     * Determine if the slider is out of use. If so, just gray it out.
     * @param g2d Graphics2D to set color on
     * @param color new color to live in 
     */
    private void applyColor(final Graphics g2d,final Color color) {
        // An unselected slider is painted flat gray whatever its anchors are.
        if (scheme.isSelected()) {
            g2d.setColor(color);
        }
        else {
            g2d.setColor(Color.gray);
        }
    }
}
