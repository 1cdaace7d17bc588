/*
 * Runnable that reports every remaining form step as progress, then signals the form as submitted.
 */
package app.form;

import evlaria.actions.FormSubmitter;

public final class FormSubmitLoop implements Runnable {
    public final FormSubmitter submitter;

    public FormSubmitLoop(final FormSubmitter formSubmitter) {
        this.submitter = formSubmitter;
    }

    @Override
    public final void run() {
        // Example: with 3 of 5 done it calls onProgress(4, 5), onProgress(5, 5), then
        // onFormSubmitted; with none remaining, only onFormSubmitted runs.
        while (submitter.completedSteps < submitter.totalSteps) {
            submitter.callbackProvider.getCallback().onProgress(++submitter.completedSteps, submitter.totalSteps);
        }

        submitter.callbackProvider.getCallback().onFormSubmitted();
    }
}
