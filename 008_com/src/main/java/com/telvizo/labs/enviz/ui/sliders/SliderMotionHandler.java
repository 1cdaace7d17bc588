/*
 * Handles mouse motion for a RangeSlider. A drag moves the selected marker to the value under the
 * pointer, clamped to the allowed range, repaints, and fires an adjusting model change. Plain
 * movement shows the hand cursor over a marker and restores the normal cursor elsewhere. It sets
 * owner.dragging, which the mouse-release handler reads to send the final non-adjusting change.
 */
package com.telvizo.labs.enviz.ui.sliders;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Handle mouse events.
 */
class SliderMotionHandler implements MouseMotionListener {
    final RangeSlider owner;
    SliderMotionHandler(final RangeSlider instance) {
        this.owner = instance;
    }

    @Override
    public final void mouseDragged(final MouseEvent e) {
        if (!RangeSlider.isSliderEnabled(owner)) {
            return;
        }
        // A drag that started away from any marker has nothing to move.
        if (RangeSlider.getSelectedMarker(owner) == null) {
            return;
        }

        // Setting this flag is what makes the later mouse release fire the closing change
        // notifications.
        owner.dragging = true;
        RangeSlider.setHandCursorOf(owner);

        final double percent = RangeSlider.valueAtPixel(owner, e.getX());
        // The pixel is first converted to a value and then clamped, so dragging past the ends pins
        // the marker at the limit.
        final double dragValue = RangeSlider.clampValue(owner, percent);
        RangeSlider.getSelectedMarker(owner).setPosition(dragValue);
        owner.refreshView();
        // True marks this as an intermediate change in a sequence that is still going on. Anchor
        // listeners are not told until the release.
        RangeSlider.modelOf(owner).fireChanged(true);
    }

    @Override
    public final void mouseMoved(final MouseEvent e) {
        if (!RangeSlider.isSliderEnabled(owner)) {
            return;
        }
        final ColorAnchor over = RangeSlider.markerAt(owner, e.getX(), e.getY());
        if (over != null) {
            RangeSlider.setHandCursorOf(owner);
        }
        else {
            RangeSlider.restoreCursorOf(owner);
        }
    }
}
