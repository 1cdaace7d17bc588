/*
 * Declares the controls a service provider exposes: a start that reports success, stop,
 * synchronization with a listener, power mode get and set, and API key access.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

public interface INAOServiceProvider {

    boolean start();

    void stop();

    void synchronizeData(NAOSyncListener listener);

    /**
     * Set the PowerMode of the engine.
     */
    void setPowerMode(TPOWERMODE mode);

    TPOWERMODE getPowerMode();

    String getApiKey();
}
