package com.telmeno.naosdk.api;

/**
 * Platform side handed to the engine when the service manager is created.
 */
public abstract class ISynchroBroker
{
}
