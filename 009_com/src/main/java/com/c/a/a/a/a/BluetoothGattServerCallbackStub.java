/*
 * Receives Binder transactions tagged with the IBluetoothGattServerCallback descriptor and turns
 * each of codes 1 to 9 into one call on the matching BluetoothGattServerCallback method, which a
 * subclass implements. asInterface gives the reverse view, returning the registered local object
 * or a GattServerCallbackProxy for a remote binder. Arguments are read from the Parcel in a fixed
 * order for each code. Booleans are read as ints, and optional ParcelUuids as a presence int
 * followed by the UUID when that int is nonzero.
 */
package com.c.a.a.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.RemoteException;

public abstract class BluetoothGattServerCallbackStub extends Binder implements BluetoothGattServerCallback {
    /**
     * Attaching under the descriptor lets queryLocalInterface return this object to same-process
     * callers instead of a proxy.
     */
    public BluetoothGattServerCallbackStub() {
        attachInterface(this, "com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
    }

    public IBinder asBinder() {
        return this;
    }

    /**
     * A null binder gives null. A local object that implements BluetoothGattServerCallback is
     * returned as is, and anything else is wrapped in a proxy that parcels calls to the remote
     * side.
     */
    public static BluetoothGattServerCallback asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
        if (iin == null || !(iin instanceof BluetoothGattServerCallback)) {
            return new GattServerCallbackProxy(obj);
        }
        return (BluetoothGattServerCallback) iin;
    }

    /**
     * This override declares no checked exception, so the default branch must convert the
     * RemoteException that Binder.onTransact declares into an unchecked one.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                // A token mismatch makes enforceInterface throw a SecurityException before any
                // argument is consumed.
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                onAdapterStateChanged(data.readByte(), data.readByte());
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                onNotificationReceived(data.readString(), data.readInt(), data.createByteArray());
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                // Two bytes are read, then an int read as a boolean (nonzero is true), then a
                // string. Arguments are evaluated left to right, so this inline order is the order
                // on the wire.
                onDeviceConnectionChanged(data.readByte(), data.readByte(), 0 != data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            case 4: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                byte firstByte = data.readByte();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                ParcelUuid firstUuid;
                // A zero flag means the sender wrote no UUID and null is passed on; a nonzero flag
                // means the UUID body follows.
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                onServiceAdded(firstByte, firstInt, secondInt, firstUuid);
                reply.writeNoException();
                return true;
            }
            case 5: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                // The value is read as an int: 0 gives false, and any other value, such as 1 or
                // -1, gives true.
                boolean flag = 0 != data.readInt();
                int thirdInt = data.readInt();
                int fourthInt = data.readInt();
                ParcelUuid firstUuid;
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int fifthInt = data.readInt();
                ParcelUuid secondUuid;
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                onCharacteristicReadRequest(text, firstInt, secondInt, flag, thirdInt, fourthInt, firstUuid, fifthInt, secondUuid);
                reply.writeNoException();
                return true;
            }
            case 6: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                boolean flag = 0 != data.readInt();
                int thirdInt = data.readInt();
                int fourthInt = data.readInt();
                ParcelUuid firstUuid;
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int fifthInt = data.readInt();
                ParcelUuid secondUuid;
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                // Descriptor reads carry a third optional UUID after the second, which is the only
                // difference from the characteristic read layout in case 5.
                ParcelUuid thirdUuid;
                if (0 != data.readInt()) {
                    thirdUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    thirdUuid = null;
                }
                onDescriptorReadRequest(text, firstInt, secondInt, flag, thirdInt, fourthInt, firstUuid, fifthInt, secondUuid, thirdUuid);
                reply.writeNoException();
                return true;
            }
            case 7: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                int thirdInt = data.readInt();
                boolean firstFlag = 0 != data.readInt();
                boolean secondFlag = 0 != data.readInt();
                int fourthInt = data.readInt();
                int fifthInt = data.readInt();
                ParcelUuid firstUuid;
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int sixthInt = data.readInt();
                ParcelUuid secondUuid;
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                // The byte array is the last field, read after the second UUID; a negative length
                // prefix makes createByteArray return null.
                onCharacteristicWriteRequest(text, firstInt, secondInt, thirdInt, firstFlag, secondFlag, fourthInt, fifthInt, firstUuid, sixthInt, secondUuid, data.createByteArray());
                reply.writeNoException();
                return true;
            }
            case 8:
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                // All thirteen arguments are read inline, relying on Java's left-to-right argument
                // evaluation: string, three ints, two int-encoded booleans, two ints, optional
                // UUID, int, two optional UUIDs, byte array. This is case 7's layout plus one
                // extra optional UUID before the array.
                onDescriptorWriteRequest(data.readString(), data.readInt(), data.readInt(), data.readInt(), 0 != data.readInt(), 0 != data.readInt(), data.readInt(), data.readInt(), 0 != data.readInt() ? (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data) : null, data.readInt(), 0 != data.readInt() ? (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data) : null, 0 != data.readInt() ? (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data) : null, data.createByteArray());
                reply.writeNoException();
                return true;
            case 9:
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                onConnectionChanged(data.readString(), data.readInt(), 0 != data.readInt());
                reply.writeNoException();
                return true;
            // IBinder.INTERFACE_TRANSACTION is answered with the descriptor alone, skipping both
            // the interface check and the status header.
            case 1598968902:
                reply.writeString("com.samsung.android.sdk.bt.gatt.IBluetoothGattServerCallback");
                return true;
            default:
                try {
                    return super.onTransact(code, data, reply, flags);
                } catch (RemoteException e) {
                    // Wrapping keeps the RemoteException as the cause while fitting a method that
                    // has no throws clause.
                    throw new RuntimeException(e);
                }
        }
    }
}
