/*
 * Controls one sensor source: start, running check, stop and reset.
 */
package com.telmeno.naosdk.api;

public abstract class ISensorProxy
{
    public abstract boolean start();

    public abstract boolean isRunning();

    public abstract void stop();

    public abstract boolean reset();
}
