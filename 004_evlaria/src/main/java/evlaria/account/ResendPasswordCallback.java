/*
 * Reports a password resend's outcome, passing the identifier on success and failure.
 */
package evlaria.account;

public interface ResendPasswordCallback {
    void onResendPasswordSuccess(String identifier);

    void onResendPasswordFailure(String identifier);

    void onResendPasswordCanceled();
}
