/*
 * Receives the outcome of asking whether to close a run. The outcomes are end, keep, dismissed on
 * leaving home, or not shown because there are no tasks. Only the last outcome omits the dialog
 * duration.
 */
package evlaria.location.regiondetection;

public interface AnswerCloseRunCallback {
    void reportUserClickedEndRun(String runId, long timeDialogDisplayed,
                                 long timeRunEnabled, long dialogDuration);

    void reportUserClickedKeepRun(String runId, long timeDialogDisplayed,
                                  long timeRunEnabled, long dialogDuration);

    void reportDismissedOnLeftHome(String runId, long timeDialogDisplayed,
                                   long timeRunEnabled, long dialogDuration);

    void reportDidNotDisplayDialogBecauseThereAreNoTasks(String runId, long timeDialogDisplayed,
                                                         long timeRunEnabled);
}
