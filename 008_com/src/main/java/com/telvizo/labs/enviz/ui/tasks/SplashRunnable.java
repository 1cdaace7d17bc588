/*
 * Runs on the Swing event thread for ShowSplashTask. It shows AboutDialog over the Cytoscape main
 * frame with a splash image resource and fixed name, version and date strings.
 */
package com.telvizo.labs.enviz.ui.tasks;

import com.telvizo.labs.enviz.utils.AboutDialog;

import javax.swing.JFrame;

import org.cytoscape.utils.CyUtils;

class SplashRunnable implements Runnable {
    final ShowSplashTask task;
    SplashRunnable(final ShowSplashTask instance) {
        this.task = instance;
    }

    @Override
    public final void run() {
        final JFrame parent = CyUtils.getMainFrame();
        AboutDialog.show(parent,"images/splash.jpg",
    		"ENViz","3.1.5",
    		"04-Oct-2017",false);
    }
}
