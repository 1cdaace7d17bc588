package com.telvizo.labs.enviz.visualization;

import java.util.List;

/**
 * Runnable that hands its stored owner, items and fitOption to NetworkVisualizer.applyStylesFor
 * when run.
 */
class ApplyStylesTask implements Runnable {
    final List items;
    final FitOption fitOption;
    final NetworkVisualizer owner;

    ApplyStylesTask(NetworkVisualizer owner, List items, FitOption fitOption) {
        this.owner = owner;
        this.items = items;
        this.fitOption = fitOption;
    }

    @Override
    public final void run() {
        NetworkVisualizer.applyStylesFor(this.owner, this.items, this.fitOption);
    }
}
