/*
 * Runnable that advances the submitter's completed-step count by one and reports it against
 * totalSteps.
 */
package app.form;

import evlaria.actions.FormSubmitter;

public final class FormProgressStep implements Runnable {
    public final FormSubmitter submitter;

    public FormProgressStep(final FormSubmitter formSubmitter) {
        this.submitter = formSubmitter;
    }

    @Override
    public final void run() {
        // Pre-increment: with 2 of 5 steps done, the callback gets onProgress(3, 5).
        submitter.callbackProvider.getCallback().onProgress(++submitter.completedSteps, submitter.totalSteps);
    }
}
