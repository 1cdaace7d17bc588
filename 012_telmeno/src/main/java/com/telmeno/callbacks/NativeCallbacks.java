package com.telmeno.callbacks;

import com.telmeno.naosdk.api.ISynchroBroker;

/**
 * The Android broker passed to the engine by NaoServiceHolder.
 */
public class NativeCallbacks extends ISynchroBroker {
}
