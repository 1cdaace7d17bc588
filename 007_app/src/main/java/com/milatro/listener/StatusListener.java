package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that returns no value. An error is ignored unless onError is overridden.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }

    /** Upload progress of a file message, in percent. */
    public void onProgress(int percent) {
    }
}
