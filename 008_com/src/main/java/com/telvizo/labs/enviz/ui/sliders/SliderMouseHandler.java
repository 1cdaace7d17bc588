/*
 * Handles button presses, releases and clicks on a RangeSlider. A press selects the marker under
 * the pointer, or clears the selection when empty space is pressed. A release that ends a drag
 * closes the adjusting sequence and notifies the selected anchor's listeners. A double click on a
 * marker opens its editor. Every handler does nothing while the slider is disabled.
 */
package com.telvizo.labs.enviz.ui.sliders;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handle mouse events.
 */
class SliderMouseHandler extends MouseAdapter {
    final RangeSlider owner;
    SliderMouseHandler(final RangeSlider instance) {
        this.owner = instance;
    }

    @Override
    public final void mousePressed(final MouseEvent e) {
        if (!RangeSlider.isSliderEnabled(owner)) {
            return;
        }

        final ColorAnchor markerTouched = RangeSlider.markerAt(owner, e.getX(), e.getY());
        if (markerTouched != null) {
            // Clearing the flag on each press means a release with no drag in between fires
            // nothing.
            owner.dragging = false;
            RangeSlider.setSelectedMarker(owner, markerTouched);
            owner.refreshView();
        }
        else if (RangeSlider.getSelectedMarker(owner) != null) {
            RangeSlider.setSelectedMarker(owner, null);
            owner.refreshView();
        }
    }

    @Override
    public final void mouseReleased(final MouseEvent e) {
        if (!RangeSlider.isSliderEnabled(owner)) {
            return;
        }

        // The cursor is restored on every release, not only at the end of a drag.
        RangeSlider.restoreCursorOf(owner);

        if (owner.dragging) {
            owner.dragging = false;
            // The model's non-adjusting change is sent before the anchor listeners are notified,
            // the same order the text editor uses.
            RangeSlider.modelOf(owner).fireChanged(false);
            if (RangeSlider.getSelectedMarker(owner) == null) {
                return;
            }
            RangeSlider.getSelectedMarker(owner).fireChanged();
        }
    }

    @Override
    public final void mouseClicked(final MouseEvent e) {
        if (!RangeSlider.isSliderEnabled(owner)) {
            return;
        }

        final ColorAnchor clickMark = RangeSlider.markerAt(owner, e.getX(), e.getY());
        // Only an unconsumed double click counts. Consuming it keeps other handlers from treating
        // the same click as an edit.
        if (!e.isConsumed() && e.getClickCount() == 2) {
            if (clickMark == null) {
                return;
            }
            else {
                // this is an edit request
                e.consume();
                RangeSlider.showEditorFor(owner, clickMark);
            }
        }
    }
}
