package com.telmeno.naosdk.api.external;

import com.telmeno.helpers.Logger;
import com.telmeno.naosdk.api.INAOServiceProvider;

/**
 * Base class for NAO service handles, forwarding each call to the
 * underlying service provider.
 *
 */
public abstract class NAOServiceHandle<Provider extends INAOServiceProvider> {

    /**
     * Assigned only by subclass constructors, and every method below dereferences it.
     */
    protected Provider provider;

    /**
     * The listener passed here receives the success or failure outcome of the synchronization.
     */
    public void synchronizeData(NAOSyncListener synchronizableService) {
        this.provider.synchronizeData(synchronizableService);
    }

    public boolean start() {
        // The concrete subclass name is used both as the log tag and in the message, so each
        // service logs under its own tag.
        Logger.info(this.getClass().getName(), this.getClass().getName() + " starting");
        // Returns the provider's result, which tells whether starting succeeded.
        return this.provider.start();
    }

    public void stop() {
        Logger.info(this.getClass().getName(), this.getClass().getName() + " stopping.");
        this.provider.stop();
    }

    public String getApiKey() {
        return this.provider.getApiKey();
    }

    /**
     * Select a power mode based on the application (HIGH and LOW)
     *
     * @param powerMode TPOWERMODE enum
     */
    public void setPowerMode(TPOWERMODE powerMode) {
        this.provider.setPowerMode(powerMode);
    }

    public TPOWERMODE getPowerMode() {
        return this.provider.getPowerMode();
    }
}
