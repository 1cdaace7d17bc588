/*
 * Declares the nine callbacks that BluetoothGattServerCallbackStub dispatches binder codes 1 to 9
 * to, and the type that asInterface returns for both local objects and proxies. As an IInterface,
 * each implementation must also supply asBinder.
 */
package com.c.a.a.a.a;

import android.os.IInterface;
import android.os.ParcelUuid;

public interface BluetoothGattServerCallback extends IInterface {
    void onAdapterStateChanged(byte firstByte, byte secondByte);

    /**
     * Parameter order mirrors the order in which the stub reads values from the Parcel, and any
     * ParcelUuid may be null when the sender's presence flag was zero.
     */
    void onCharacteristicReadRequest(String text, int firstInt, int secondInt, boolean flag, int thirdInt, int fourthInt, ParcelUuid firstUuid, int fifthInt, ParcelUuid secondUuid);

    void onCharacteristicWriteRequest(String text, int firstInt, int secondInt, int thirdInt, boolean firstFlag, boolean secondFlag, int fourthInt, int fifthInt, ParcelUuid firstUuid, int sixthInt, ParcelUuid secondUuid, byte[] value);

    void onConnectionChanged(String text, int number, boolean flag);

    void onDescriptorReadRequest(String text, int firstInt, int secondInt, boolean flag, int thirdInt, int fourthInt, ParcelUuid firstUuid, int fifthInt, ParcelUuid secondUuid, ParcelUuid thirdUuid);

    void onDescriptorWriteRequest(String text, int firstInt, int secondInt, int thirdInt, boolean firstFlag, boolean secondFlag, int fourthInt, int fifthInt, ParcelUuid firstUuid, int sixthInt, ParcelUuid secondUuid, ParcelUuid thirdUuid, byte[] value);

    void onDeviceConnectionChanged(byte firstByte, byte secondByte, boolean flag, String text);

    void onNotificationReceived(String text, int number, byte[] value);

    void onServiceAdded(byte firstByte, int firstInt, int secondInt, ParcelUuid uuid);
}
