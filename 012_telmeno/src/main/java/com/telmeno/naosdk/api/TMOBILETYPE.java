/*
 * Mobile platform types; Android is the only value declared.
 */
package com.telmeno.naosdk.api;

public enum TMOBILETYPE
{
	MOBILE_ANDROID
}
