/*
 * Unchecked exception for SDK initialization failures that logs itself, with its cause, as soon as
 * it is constructed.
 */
package app.core;

import android.util.Log;

public class SdkInitException extends RuntimeException {

    public SdkInitException(Throwable cause) {
        super("Error initializing Bringg SDK", cause);
        Log.e("BringgSDK", "Error initializing Bringg SDK", this);
    }
}
