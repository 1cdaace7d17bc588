package com.telmeno.naosdk.api;

import com.telmeno.models.BleMeasurement;

/**
 * Receives the measurement counts and translated BLE lists of the logging client.
 */
public interface LoggerNaoLocationListener {
    void onNewNativeBleListArray(BleMeasurement measurement);

    void NotifyWifiAPsNumberUpdate(int accessPointCount);

    void NotifyBleBeaconsNumberUpdate(int beaconCount);
}
