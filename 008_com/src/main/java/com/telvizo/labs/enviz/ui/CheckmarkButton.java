/*
 * A fixed-size button that paints its own background and multi-line centred text and, when
 * selected, a filled checkmark polygon beside the text. It listens to a PathSetting for
 * "PathChanged" events and keeps its selected state equal to whether the new path is non-blank,
 * switching between a lowered and a raised bevel border as it flips. Painting measures the lines,
 * centres the block inside the border insets, draws the lines top to bottom, then places the
 * checkmark at the top right when there is room above the text, or at the right edge centred
 * vertically.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.PathSetting;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

class CheckmarkButton extends JButton implements PropertyChangeListener {
	/**
	 * The serial version UID needed for java2 serialization.
	 */
	private static final long serialVersionUID = -8495527035135889262L;

	/**
	 * Returned by all three size getters, so layout managers cannot grow or shrink the button.
	 */
	private final Dimension fixedSize;
	private final Color backgroundColor;
	private final Color textColor;
	private final Color selectedTextColor;
	private final Color highlightColor;
	private final Color shadowColor;
	private final Font font;
	/**
	 * Extra pixels added to the computed vertical start of the text, moving it down when positive
	 * and up when negative.
	 */
	private final int baselineOffset;

	public CheckmarkButton(final String address, final Dimension fixedSize, final PathSetting setting, final Color backgroundColor,
			final Color textColor, final Color selectedTextColor, final Color highlightColor, final Color shadowColor, final Font font,
			final int baseLineOffset) {

		super(address);

		this.fixedSize = fixedSize;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.selectedTextColor = selectedTextColor;

		this.highlightColor = highlightColor;
		this.shadowColor = shadowColor;
		this.font = font;
		this.baselineOffset = baseLineOffset;

		setting.addPathListener("PathChanged", this);
	}

	public final Color getHighlightColor() {
		return highlightColor;
	}

	public final Color getShadowColor() {
		return shadowColor;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.JComponent#getMinimumSize()
	 */
	@Override
	public final Dimension getMinimumSize() {
		return fixedSize;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.JComponent#getMaximumSize()
	 */
	@Override
	public final Dimension getMaximumSize() {
		return fixedSize;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	@Override
	public final Dimension getPreferredSize() {
		return fixedSize;
	}

	@Override
	public final void paintComponent(final Graphics g) {
		g.setColor(backgroundColor);
		final Dimension sizeIn = this.getSize();
		// Painting relies on getBorder() returning a border, since its insets frame both the text
		// area and the checkmark.
		final Insets borderInsets = this.getBorder().getBorderInsets(this);
		int x = borderInsets.left;
		int y = borderInsets.top;

		g.fillRect(x, y, sizeIn.width, sizeIn.height);

		g.setFont(font);
		if (isSelected()) {
			g.setColor(selectedTextColor);
		} else {
			g.setColor(textColor);
		}

		final FontMetrics metrics = g.getFontMetrics();
		final String[] lines = getText().split("\n");

		final int spaceWidth = getSize().width - (borderInsets.left + borderInsets.right);
		final int spaceHeight = getSize().height - (borderInsets.top + borderInsets.bottom);

		final int textHeight = measureTextHeight(g, lines);

		final String maxStringToDraw = longestLine(lines);
		final int textWidth = metrics.stringWidth(maxStringToDraw);

		// Centres the text block; e.g. width 100 with insets of 2 each side gives spaceWidth 96,
		// and text 40 wide gives x = 2 + round(48 - 20) = 30.
		x += (int) Math.round((spaceWidth / 2d) - (textWidth / 2d));
		y += (int) Math.round((spaceHeight / 2d) - (textHeight / 2d) + baselineOffset);
		drawLines(g, lines, x, y);

		if (isSelected()) {
			// The rectangle is where the text block starts plus its measured size, which decides
			// where the checkmark can go.
			drawCheckmark(g, new Rectangle(x, y, textWidth, textHeight));
		}
	}

	/**
	 * Picks the line with the most characters, not the widest in pixels; the first of equal-length
	 * lines wins, and an empty array gives "".
	 */
	private String longestLine(final String[] lines) {
		String maxStringToDraw = "";
		for (final String line : lines) {
			if (line.length() > maxStringToDraw.length()) {
				maxStringToDraw = line;
			}
		}
		return maxStringToDraw;
	}

	private void drawLines(final Graphics g, final String[] lines, final int x, int y) {
		if (lines == null) {
			return;
		}

		final FontMetrics metrics = g.getFontMetrics();

		for (final String line : lines) {
			final LineMetrics lm = metrics.getLineMetrics(line, g);
			// y is the top of the current line, so adding the ascent gives the baseline that
			// drawString expects.
			final int currentBaseline = y + (int) lm.getAscent();
			g.drawString(line, x, currentBaseline);
			// The compound assignment truncates the float height back to int on each line,
			// matching measureTextHeight.
			y += lm.getHeight();
		}
	}

	private void drawCheckmark(final Graphics g, final Rectangle textPos) {
		final int lineThickness = 3;

		final int[] pointsX = new int[6];
		final int[] pointsY = new int[6];

		final int checkHeight = 8;
		final int checkWidth = 2 * checkHeight;
		final double sqr2 = Math.sqrt(2);

		pointsX[0] = 0;
		pointsY[0] = 0;
		// With thickness 3 and height 8 the six points come out as (0,0), (-6,-6), (-2,-6),
		// (0,-4), (9,-13), (11,-11): a short stroke up-left from the tip at (0,0) and a long one
		// up-right.
		pointsX[1] = pointsX[0] - (int) Math.round(checkHeight / sqr2);
		pointsY[1] = pointsY[0] - (int) Math.round(checkHeight / sqr2);
		pointsX[2] = pointsX[1] + 2 * (int) Math.round(lineThickness / sqr2);
		pointsY[2] = pointsY[1];
		pointsX[3] = pointsX[2] + (int) Math.round((checkHeight - (lineThickness + Math.round(lineThickness / sqr2))) / sqr2);
		pointsY[3] = pointsY[2] + (int) Math.round((checkHeight - (lineThickness + Math.round(lineThickness / sqr2))) / sqr2);
		pointsX[4] = pointsX[3] + (int) Math.round((checkWidth - lineThickness) / sqr2);
		pointsY[4] = pointsY[3] - (int) Math.round((checkWidth - lineThickness) / sqr2);
		pointsX[5] = pointsX[4] + (int) Math.round(lineThickness / sqr2);
		pointsY[5] = pointsY[4] + (int) Math.round(lineThickness / sqr2);

		// normalize to 0,0 before we translate
		translatePolygon(pointsX, pointsY, -pointsX[1], -pointsY[4]);

		// After normalizing, point 5 has the largest x and point 0 the largest y, so the box is 17
		// by 13.
		final Dimension checkSize = new Dimension(pointsX[5], pointsY[0]);
		positionCheckmark(pointsX, pointsY, checkSize, textPos);

		g.fillPolygon(pointsX, pointsY, pointsX.length);
	}

	private void positionCheckmark(final int[] pointsX, final int[] pointsY, final Dimension checkSize, final Rectangle textPos) {
		final int spacing = 3;
		final int padding = 3;
		final Insets inset = getBorder().getBorderInsets(this);
		int dx = 0, dy = 0;

		// Goes top-right when the text starts more than the checkmark's height below the top
		// inset; otherwise it has to fit to the right of the text.
		if (textPos.y - checkSize.height > inset.top) {
			dy += inset.top + padding;
			dx += getSize().width - (inset.right + checkSize.width + spacing);
		} else {
			// The literal 3 matches spacing; when the checkmark would reach the right inset, a
			// message with both sizes is passed to MiscUtils.throwIllegalArgumentException.
			if (textPos.x + textPos.width + checkSize.width + 3 >= getSize().width - inset.right) {
				final StringBuilder sb = new StringBuilder();
				sb.append("We couldn't fit the checkmark above or to the right of the text!").append("\nButton: ").append(getText())
						.append(" checkMark Rec: ").append(checkSize).append(" textPos: ").append(textPos);

				MiscUtils.throwIllegalArgumentException(sb.toString());
			}

			final int spaceHeight = getSize().height - (inset.top + inset.bottom);
			final int centerY = (int) Math.round(spaceHeight * .5d);
			dx += getSize().width - (inset.right + checkSize.width + spacing);
			// Centres the checkmark vertically in the space inside the insets.
			dy += centerY - (int) Math.round(checkSize.height * .5d);
		}
		translatePolygon(pointsX, pointsY, dx, dy);
	}

	/**
	 * Moves every point by the same offset in place, so the caller's arrays are changed.
	 */
	private void translatePolygon(final int[] pointsX, final int[] pointsY, final int dx, final int dy) {
		if (dx != 0) {
			for (int i = 0; i < pointsX.length; i++) {
				pointsX[i] += dx;
			}
		}
		if (dy != 0) {
			for (int i = 0; i < pointsX.length; i++) {
				pointsY[i] += dy;
			}
		}
	}

	private int measureTextHeight(final Graphics g, final String[] lines) {
		int textHeight = 0;
		final FontMetrics metrics = g.getFontMetrics();

		for (final String line : lines) {
			final LineMetrics lm = metrics.getLineMetrics(line, g);
			// Sums the heights of all lines, truncating to int after each addition.
			textHeight += lm.getHeight();
		}

		return textHeight;
	}

	@Override
	public final void propertyChange(final PropertyChangeEvent e) {
		final String path = (String) e.getNewValue();
		final boolean enabled = !UiUtil.isBlank(path);
		// Already in the matching state, so the border is left as it is.
		if (isSelected() == enabled) {
			return;
		}

		setSelected(enabled);
		updateBorder(this, enabled);
	}

	/**
	 * Selected gets a lowered bevel in the shadow colour, unselected a raised bevel in the
	 * highlight colour with a much darker inner shade.
	 */
	final void updateBorder(final CheckmarkButton settingButton, final boolean enabled) {
		Border newBorder = null;
		if (enabled) {
			// it was just enabled
			newBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED, settingButton.getShadowColor(), settingButton.getShadowColor()
					.darker().darker());
		} else {
			// it was just disabled
			newBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, settingButton.getHighlightColor(), settingButton.getHighlightColor()
					.darker().darker().darker().darker());
		}
		settingButton.setBorder(newBorder);
	}

}
