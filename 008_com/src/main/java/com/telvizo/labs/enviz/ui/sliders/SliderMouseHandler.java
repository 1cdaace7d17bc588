package com.telvizo.labs.enviz.ui.sliders;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handle mouse events.
 */
class SliderMouseHandler extends MouseAdapter {
    /**
     * Mouse-button handler for one RangeSlider; every callback does nothing while the slider is
     * not interactive.
     */
    final RangeSlider owner;
    SliderMouseHandler(final RangeSlider instance) {
        this.owner = instance;
    }

    @Override
    public final void mousePressed(final MouseEvent e) {
        if (!RangeSlider.isInteractive(owner)) {
            return;
        }

        final ColorAnchor markerTouched = RangeSlider.anchorAt(owner, e.getX(), e.getY());
        if (markerTouched != null) {
            // Pressing on an anchor selects it and clears the drag flag, so a press and release
            // with no motion notifies no listener.
            owner.dragging = false;
            RangeSlider.setSelectedAnchor(owner, markerTouched);
            owner.refreshView();
        }
        else if (RangeSlider.getSelectedAnchor(owner) != null) {
            // Pressing empty space drops the selection; the view is repainted only when something
            // was selected.
            RangeSlider.setSelectedAnchor(owner, null);
            owner.refreshView();
        }
    }

    @Override
    public final void mouseReleased(final MouseEvent e) {
        if (!RangeSlider.isInteractive(owner)) {
            return;
        }

        RangeSlider.resetCursor(owner);

        // Only a release that ends a drag clears adjusting and notifies the anchor's listeners,
        // once per drag rather than once per motion event.
        if (owner.dragging) {
            owner.dragging = false;
            RangeSlider.getSliderModel(owner).setAdjusting(false);
            if (RangeSlider.getSelectedAnchor(owner) == null) {
                return;
            }
            RangeSlider.getSelectedAnchor(owner).fireChanged();
        }
    }

    @Override
    public final void mouseClicked(final MouseEvent e) {
        if (!RangeSlider.isInteractive(owner)) {
            return;
        }

        final ColorAnchor clickMark = RangeSlider.anchorAt(owner, e.getX(), e.getY());
        // A double-click on an anchor opens its editor; consuming the event keeps later listeners
        // from acting on it.
        if (!e.isConsumed() && e.getClickCount() == 2) {
            if (clickMark == null) {
                return;
            }
            else {
                // this is an edit request
                e.consume();
                RangeSlider.editAnchor(owner, clickMark);
            }
        }
    }
}
