/*
 * Shows the popup of a GenerateAnnotationsAction, built once per adapter, at the mouse position
 * within the clicked component.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Displays the popup menu when a popup trigger occurs on press or release.
 */
public class PopupMouseAdapter extends MouseAdapter {
    private GenerateAnnotationsAction handler;
    
    public PopupMouseAdapter(InteractiveLegendPanel canvas, EnvizControlPanel legend) {
        handler = new GenerateAnnotationsAction(canvas, legend);
    }

    @Override
    public final void mousePressed(MouseEvent mouseEvent) {
        // Both press and release are checked because platforms differ in which of the two reports
        // the popup trigger.
        if(mouseEvent.isPopupTrigger()) {
            handler.showPopup(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        }
    }
    
    @Override
    public final void mouseReleased(MouseEvent mouseEvent) {
        if(mouseEvent.isPopupTrigger()) {
            handler.showPopup(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        }
    }
}
