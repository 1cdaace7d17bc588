package com.drarenor.app.eai;

/**
 * Callback work attached to an asynchronous EAI result; the runtime that runs it is not part of
 * this library.
 */
public interface CallbackTask {
}
