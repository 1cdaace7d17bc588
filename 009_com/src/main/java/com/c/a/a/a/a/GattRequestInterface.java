/*
 * Declares an IInterface of GATT request operations that all return void and pass their arguments
 * by position: ints, optional ParcelUuid values and, for some methods, a trailing byte array. Most
 * methods take an address string as their first argument.
 */
package com.c.a.a.a.a;

import android.os.IInterface;
import android.os.ParcelUuid;

public interface GattRequestInterface extends IInterface {
    void discoverServices(String address, int first, int second);

    void cancelPendingConnect(String address, int status);

    void writeCharacteristicWithData(String address, int first, int second, ParcelUuid uuid, int third, ParcelUuid secondUuid, byte[] value);

    void writeCharacteristicBytes(String address, int status, byte[] value);

    /**
     * Unlike the others, the address comes last here, after two bytes and a boolean.
     */
    void setClientConfig(byte first, byte second, boolean enabled, String address);

    void setPhy(String address, int first, int second, int third, ParcelUuid uuid, int fourth, ParcelUuid secondUuid, ParcelUuid thirdUuid);

    void stopAdvertising(String address, int first, int second, ParcelUuid uuid, int third, ParcelUuid secondUuid, int fourth);

    void requestMtu(String address, int first, int second, ParcelUuid uuid, int third, int fourth, ParcelUuid secondUuid);

    void connectGatt(String address, int first, int second, int third, ParcelUuid uuid, int fourth, ParcelUuid secondUuid);

    void startServiceSearch(String address, int first, int second, ParcelUuid uuid);

    void startAdvertising(String address, int first, int second, ParcelUuid uuid, int third, ParcelUuid secondUuid, ParcelUuid thirdUuid);

    void readCharacteristic(String address, int first, int second, int third, ParcelUuid uuid, int fourth, ParcelUuid secondUuid, ParcelUuid thirdUuid, byte[] value);

    void startAdvertisingWithData(String address, int first, int second, int third, ParcelUuid uuid, int fourth, ParcelUuid secondUuid, byte[] value);

    void disconnect(String address, int status);

    /**
     * This is the only method here without an address; it takes just two bytes.
     */
    void setConnectionPriority(byte first, byte second);
}
