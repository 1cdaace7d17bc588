package com.telvizo.labs.enviz.ui.sliders;

import java.awt.Color;

/**
 * An anchor in a color gradient.
 */
public interface ColorAnchor {

	public Color getColor();

	public double getPosition();

	public void setPosition(double value);
	
	public boolean addListener(AnchorListener listener);
	
	/**
	 * Tells listeners the current position, so call it after setPosition.
	 */
	public void fireChanged();
}
