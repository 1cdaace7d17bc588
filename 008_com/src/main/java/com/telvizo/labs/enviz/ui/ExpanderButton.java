package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ENViz;
import com.telvizo.labs.lsiutils.gui.MiscGUI;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Borderless button showing a triangle icon, kept at its minimum size.
 */
class ExpanderButton extends JButton {
    private static final long serialVersionUID = 5020174119105268916L;
    final InteractiveLegendPanel owner;

    ExpanderButton(InteractiveLegendPanel legend, String tooltip) {
        super(MiscGUI.loadImageIcon("TriangleExpanded.gif", null, "images/", ENViz.class));
        this.owner = legend;

        setBorder(BorderFactory.createEmptyBorder());
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setToolTipText(tooltip);
    }
    
    //keep the button from growing beyond its minimum size
    @Override
    public final Dimension getMaximumSize() {
        return getMinimumSize();
    }
    
    /**
     * Preferred and maximum sizes match the minimum, so layouts never stretch the button.
     */
    @Override
    public final Dimension getPreferredSize() {
        return getMinimumSize();
    }
}
