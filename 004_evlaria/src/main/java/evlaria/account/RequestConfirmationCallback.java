/*
 * Outcome callbacks for a confirmation request: success, error or cancellation.
 */
package evlaria.account;

public interface RequestConfirmationCallback {
    void onRequestConfirmationSuccess();

    void onRequestConfirmationError();

    void onRequestConfirmationCanceled();
}
