package com.telmeno.naosdk.api;

/**
 * Body of a thread the engine asks the platform to start.
 */
public abstract class ThreadFunc
{
    public abstract void run();
}
