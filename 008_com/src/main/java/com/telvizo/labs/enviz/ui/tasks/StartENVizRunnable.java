/*
 * Runs on the event thread for StartENVizTask and calls startENViz on the ENViz that the task
 * holds.
 */
package com.telvizo.labs.enviz.ui.tasks;

class StartENVizRunnable implements Runnable {
    final StartENVizTask task;
    StartENVizRunnable(final StartENVizTask instance) {
        this.task = instance;
    }

    @Override
    public final void run() {
        StartENVizTask.getViz(task).startENViz();
    }
}
