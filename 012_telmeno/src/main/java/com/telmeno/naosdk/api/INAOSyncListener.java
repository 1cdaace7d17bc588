/*
 * Callback contract reporting whether a data synchronization succeeded or failed, with a cause
 * string on failure.
 */
package com.telmeno.naosdk.api;

public abstract class INAOSyncListener
{
    public abstract void onSyncSuccess();

    public abstract void onSyncFailure(String idopt_cause);
}
