package com.telvizo.labs.enviz.visualization;

import java.util.List;

/**
 * Runnable that hands its stored owner, items and handler to NetworkVisualizer.applyStylesFor when
 * run.
 */
class ApplyStylesTask implements Runnable {
    final List items;
    final FitOption handler;
    final NetworkVisualizer owner;

    ApplyStylesTask(NetworkVisualizer owner, List items, FitOption handler) {
        this.owner = owner;
        this.items = items;
        this.handler = handler;
    }

    @Override
    public final void run() {
        NetworkVisualizer.applyStylesFor(this.owner, this.items, this.handler);
    }
}
