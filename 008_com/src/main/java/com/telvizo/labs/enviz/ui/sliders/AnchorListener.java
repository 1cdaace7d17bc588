package com.telvizo.labs.enviz.ui.sliders;

import java.util.EventListener;

/**
 * Notify when an anchor's state changes.
 */
public interface AnchorListener extends EventListener {
    /**
     * Called by fireChanged with the anchor and its current position.
     */
    public void onAnchorMoved(ColorAnchor anchor,double newValue);
}
