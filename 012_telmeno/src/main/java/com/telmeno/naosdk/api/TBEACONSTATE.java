package com.telmeno.naosdk.api;

/**
 * Proximity of a beacon, from unknown to the closest state.
 */
public enum TBEACONSTATE
{
	UNKNOWN,
	FAR,
	NEAR,
	IMMEDIATE
}
