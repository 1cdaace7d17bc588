/*
 * Asks whether a run should be closed, answering through AnswerCloseRunCallback, and can dismiss
 * the popup.
 */
package evlaria.location.regiondetection;

import androidx.annotation.NonNull;

public interface RunClosingInteractor {
    long getTimeDialogDisplayed();

    void askIfNeedToCloseRun(@NonNull String runId, long closeAt, long closeReferenceTs,
                              @NonNull AnswerCloseRunCallback callback);

    void dismissNeedToCloseRunPopup();
}
