/*
 * Enumerates four states that a location fix can be in.
 */
package com.telmeno.naosdk.api.external;

public enum TNAOFIXSTATUS
{
	NAO_OUT_OF_SERVICE,
	NAO_TEMPORARY_UNAVAILABLE,
	NAO_FIX_AVAILABLE,
	NAO_FIX_UNAVAILABLE
}
