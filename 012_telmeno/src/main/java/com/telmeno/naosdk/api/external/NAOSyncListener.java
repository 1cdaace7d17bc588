/*
 * Callbacks for the outcome of synchronizeData, with a message on failure.
 */
package com.telmeno.naosdk.api.external;

public interface NAOSyncListener
{
	void onSynchronizationSuccess();

	void onSynchronizationFailure(String failureMessage);
}
