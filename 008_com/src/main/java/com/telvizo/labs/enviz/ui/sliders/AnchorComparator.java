package com.telvizo.labs.enviz.ui.sliders;

import java.util.Comparator;

/**
 * Orders anchors by ascending position; anything that is not a ColorAnchor throws
 * ClassCastException.
 */
class AnchorComparator implements Comparator {
    /**
     * Compare two colour marks.
     * @param one a {@link ColorAnchor}
     * @param other a {@link ColorAnchor}
     * @return -1 one is before other<br>
     * +1 one is after other
     */
    public final int compareAnchors(final ColorAnchor one, final ColorAnchor other) {
        // Returns a negative, zero or positive int rather than only -1 or +1, and puts -0.0 before
        // 0.0.
        return Double.compare(one.getPosition(),other.getPosition());
    }
    
    @Override
    public final int compare(final java.lang.Object arg1,final java.lang.Object arg2) {
        return compareAnchors((ColorAnchor)arg1,(ColorAnchor)arg2);
    }
    
}
