package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that returns a value. An error is ignored unless onError is overridden.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T data);

    public void onError(MilatroError error) {
    }
}
