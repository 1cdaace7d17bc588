package com.telvizo.labs.enviz.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * This class can be used to place a Component in the border of any other
 * border. If no border is passed as the border param, the default titled
 * border is used.
 *
 * You pass in the Border and the Component to be used to this constructor.
 *
 * Note: This Border DOES NOT DEAL with mouse events redirecting them to the
 * Component. Any user of this class should add the border component as a
 * component listener to have this happen.
 */
class ComponentTitledBorder extends TitledBorder {
	/**
	 * The serial version UID needed for java2 serialization.
	 */
	private static final long serialVersionUID = -3469588708796286028L;

	final TitleOwner owner;

	private JComponent titleComponent;

	public ComponentTitledBorder(final TitleOwner owner, final Border border, final JComponent titleComponent) {
		// Defaults to a left-justified title on the top edge.
		this(owner, border, titleComponent, TitledBorder.LEFT, TitledBorder.TOP);
	}

	public ComponentTitledBorder(final TitleOwner owner, final Border border, final JComponent titleComponent, final int justification,
			final int position) {
		// Title text and font are passed as null because titleComponent is placed over the border
		// instead of a drawn string.
		super(border, null, justification, position, null, null);
		this.owner = owner;

		this.titleComponent = titleComponent;
		// With no border given, the field takes what TitledBorder.getBorder() supplies (the
		// look-and-feel's titled border), so painting and insets have a border to work with.
		if (border == null) {
			this.border = super.getBorder();
		}
	}

	@Override
	public final void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
		// The border starts 2 px inside the area on every side. For example, a 100x40 area at
		// (0,0) gives a 96x36 rectangle at (2,2).
		final Rectangle borderRect = new Rectangle(x + 2, y + 2, width - 4, height - 4);

		Insets borderInsets;
		if (border != null) {
			borderInsets = border.getBorderInsets(c);
		} else {
			borderInsets = new Insets(0, 0, 0, 0);
		}

		final Rectangle interiorRect = new Rectangle(x, y, width, height);
		final Insets insets = getBorderInsets(c);
		final Rectangle titleRect = computeTitleBounds(interiorRect, insets);

		// here I'm just resetting the border to the actual size of the border...
		// as given by the LineBorder or EmptyBorder
		switch (titlePosition) {
		case DEFAULT_POSITION:
		case TOP:
			// For a title on the top edge, the line moves down to about the middle of the top
			// inset so the title straddles it. For example, a top inset of 20 and a border top of
			// 1 shift it by 20/2 - 1 - 2 = 7.
			final int titlePadding = insets.top / 2 - borderInsets.top - 2;
			borderRect.y += titlePadding;
			borderRect.height -= titlePadding;
			break;
		case ABOVE_TOP:
			// A title outside the border pushes the line past the whole title height plus a 2 px
			// gap.
			final int titlePadding2 = titleRect.height + 2;
			borderRect.y += titlePadding2;
			borderRect.height -= titlePadding2;
			break;

		case BOTTOM:
			final int titlePadding4 = insets.bottom / 2 - borderInsets.bottom - 2;
			// For the bottom edge only the height shrinks, which raises the bottom line by the
			// same half-inset amount used for the top.
			borderRect.height -= titlePadding4;
			break;

		case BELOW_BOTTOM:
			final int titlePadding5 = titleRect.height + 2;
			borderRect.height -= titlePadding5;
			break;
		}

		border.paintBorder(c, g, borderRect.x, borderRect.y, borderRect.width, borderRect.height);

		final Color origColor = g.getColor();
		// After the border is drawn, the title area is filled with the component background to
		// erase the line behind the title. The Graphics color is then restored for the caller.
		g.setColor(c.getBackground());
		g.fillRect(titleRect.x, titleRect.y, titleRect.width, titleRect.height);
		g.setColor(origColor);
	}

	@Override
	public final Insets getBorderInsets(final Component c, final Insets insets) {
		Insets borderInsets;
		if (border != null) {
			borderInsets = border.getBorderInsets(c);
		} else {
			borderInsets = new Insets(0, 0, 0, 0);
		}

		// Every side gets 4 px beyond the inner border's own insets. With no component or no title
		// component, these are the final insets.
		insets.top = 4 + borderInsets.top;
		insets.right = 4 + borderInsets.right;
		insets.bottom = 4 + borderInsets.bottom;
		insets.left = 4 + borderInsets.left;

		// No component to get info from
		if (c == null || titleComponent == null) {
			return insets;
		}

		int height = titleComponent.getPreferredSize().height;

		switch (titlePosition) {
		case ABOVE_TOP:
			// Positions off the border edge add the full title height plus a 2 px gap.
			insets.top += height + 2;
			break;
		case DEFAULT_POSITION:
		case TOP:
			// On the edge itself, the title adds only the part of its height beyond the border's
			// own inset. For example, a 20 px title over a 2 px border adds 18.
			insets.top += Math.max(height, borderInsets.top) - borderInsets.top;
			break;
		case BELOW_TOP:
			insets.top += height + 2;
			break;
		case ABOVE_BOTTOM:
			insets.bottom += height + 2;
			break;
		case BOTTOM:
			insets.bottom += Math.max(height, borderInsets.bottom) - borderInsets.bottom;
			break;
		case BELOW_BOTTOM:
			insets.bottom += height + 2;
			break;
		}

		return insets;
	}

	public final Rectangle computeTitleBounds(final Rectangle interiorRect, final Insets insets) {
		// Expects titleComponent to be set.
		final Dimension titlePrefSize = titleComponent.getPreferredSize();

		Rectangle titleBounds = new Rectangle(0, 0, titlePrefSize.width, titlePrefSize.height);

		switch (titlePosition) {
		case ABOVE_TOP:
			titleBounds.y = 2;
			break;
		case TOP:
		case DEFAULT_POSITION:
			// NOTE: This title padding and position y works with JButtons and JRadioButtons only
			if (TitleOwner.getComponent(owner) instanceof JButton) {
				final int buttonHeightPadding = 2;
				// Centres the title in the top inset after 2 px above and below, then adds the
				// button padding. For example, a top inset of 30 and a 16 px title give
				// (30-2-2-16)/2 = 5, so y = 7. A radio button gets y = 5.
				final int spaceWithoutHeightPadding = insets.top - 2 - buttonHeightPadding - titlePrefSize.height;
				titleBounds.y = buttonHeightPadding + spaceWithoutHeightPadding / 2;
			} else if (TitleOwner.getComponent(owner) instanceof JRadioButton) {
				final int spaceWithoutHeightPadding = insets.top - 2 - 2 - titlePrefSize.height;
				titleBounds.y = spaceWithoutHeightPadding / 2;
			}
			// For any other owner type, y stays 0.
			break;
		case BELOW_TOP:
			titleBounds.y = insets.top - titlePrefSize.height - 2;
			break;
		case ABOVE_BOTTOM:
			titleBounds.y = (interiorRect.height - insets.bottom) + 2;
			break;
		case BOTTOM:
			// Mirrors the top case: the title is centred in the bottom inset below a 2 px gap.
			titleBounds.y = (interiorRect.height - insets.bottom) + 2 + ((insets.bottom - 2 - 2 - titlePrefSize.height) / 2);
			break;
		case BELOW_BOTTOM:
			titleBounds.y = (interiorRect.height - titlePrefSize.height) - 2;
			break;
		}
		// x position of the component is simply whatever the user said it should be...
		// plus a space for the border
		switch (titleJustification) {
		case LEFT:
		case DEFAULT_JUSTIFICATION:
			// A left title starts 3 px past the left inset (5 px of space less the 2 px border
			// offset).
			titleBounds.x = insets.left + 5 - 2;
			break;
		case CENTER:
			// A centred title ignores the insets and centres on the full width.
			titleBounds.x = (interiorRect.width - titleBounds.width) / 2;
			break;
		case RIGHT:
			titleBounds.x = (interiorRect.width - insets.right) - 5 - titleBounds.width;
			break;
		}

		return titleBounds;
	}
}
