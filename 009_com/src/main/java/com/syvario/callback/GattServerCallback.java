/*
 * Declares the nine callbacks that GattServerCallbackStub receives over Binder and
 * GattServerCallbackProxy sends on to a remote binder. Each method may throw RemoteException
 * because a call can cross a process boundary.
 */
package com.syvario.callback;

import android.os.IInterface;
import android.os.ParcelUuid;
import android.os.RemoteException;

/**
 * Extending IInterface makes implementers supply asBinder. The proxy answers it with the remote
 * binder it wraps, and the stub answers it with itself.
 */
public interface GattServerCallback extends IInterface {
    void onDeviceEvent(byte i, byte b) throws RemoteException;

    void onAttributeValue(String str, int i, byte[] bArr) throws RemoteException;

    void onConnectionChanged(byte b, byte b2, boolean z, String str) throws RemoteException;

    void onServiceAdded(byte b, int i, int i2, ParcelUuid parcelUuid) throws RemoteException;

    void onReadRequest(String str, int i, int i2, boolean z, int i3, int i4, ParcelUuid parcelUuid, int i5, ParcelUuid parcelUuid2) throws RemoteException;

    void onWriteRequest(String str, int i, int i2, boolean z, int i3, int i4, ParcelUuid parcelUuid, int i5, ParcelUuid parcelUuid2, ParcelUuid parcelUuid3) throws RemoteException;

    void onDescriptorWriteRequest(String str, int i, int i2, int i3, boolean z, boolean z2, int i4, int i5, ParcelUuid parcelUuid, int i6, ParcelUuid parcelUuid2, ParcelUuid parcelUuid3, byte[] bArr) throws RemoteException;

    void onDescriptorReadRequest(String str, int i, int i2, int i3, boolean z, boolean z2, int i4, int i5, ParcelUuid parcelUuid, int i6, ParcelUuid parcelUuid2, byte[] bArr) throws RemoteException;

    void onPeerState(String str, int i, boolean z) throws RemoteException;

}
