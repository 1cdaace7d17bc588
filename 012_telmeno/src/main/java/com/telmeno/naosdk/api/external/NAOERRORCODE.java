package com.telmeno.naosdk.api.external;

/**
 * Enum defining a list of possible errors during the service operation
 * 
 *
 */
public enum NAOERRORCODE
{
	/**
	 * Errors that may be passed to a listener's onError, together with a message.
	 */
	BAD_API_KEY,
	NO_INTERNET_CONNECTION,
	UNSUPPORTED_HARDWARE,
	UNSUPPORTED_OS,
	PDB_INIT,
	NO_SITE,
	UNKNOWN_ERROR,
	GENERIC_ERROR
}
