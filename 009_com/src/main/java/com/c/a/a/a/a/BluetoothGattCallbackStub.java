/*
 * Unpacks incoming Binder transactions tagged with the IBluetoothGattCallback descriptor and turns
 * each one into a call on a GattRequestInterface method, which a concrete subclass supplies. In
 * the other direction, asInterface gives callers either the in-process object that the constructor
 * registered or a GattCallbackProxy around a remote binder. Each transaction code from 1 to 15
 * fixes the exact order of the bytes, ints, strings, byte arrays and optional ParcelUuids read
 * from the Parcel, so the sender must write them in that same order. An optional ParcelUuid is
 * sent as an int presence flag, followed by the UUID only when the flag is nonzero.
 */
package com.c.a.a.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.RemoteException;

public abstract class BluetoothGattCallbackStub extends Binder implements GattRequestInterface {
    /**
     * Returns null for a null binder. Otherwise it prefers the local object, so same-process
     * callers skip parceling, and falls back to a proxy when the binder is remote or holds an
     * object of another type.
     */
    public static GattRequestInterface asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
        // The instanceof test also catches a local interface registered under this descriptor that
        // does not implement GattRequestInterface, which would otherwise fail the cast below.
        if (iin == null || !(iin instanceof GattRequestInterface)) {
            return new GattCallbackProxy(obj);
        }
        return (GattRequestInterface) iin;
    }

    /**
     * Registering this object under the descriptor is what lets queryLocalInterface find it in
     * asInterface; without it, even same-process callers would receive a proxy.
     */
    public BluetoothGattCallbackStub() {
        attachInterface(this, "com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
    }

    public IBinder asBinder() {
        return this;
    }

    /**
     * Each handled case checks the interface token, reads its arguments strictly in the order the
     * sender wrote them, calls the abstract method and writes a success header to reply. Returning
     * true tells Binder the code was handled.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // These are declared once for the whole switch; definite assignment holds because each
        // case sets every UUID it passes in both branches of its presence check.
        ParcelUuid firstUuid;
        ParcelUuid secondUuid;
        ParcelUuid thirdUuid;
        switch (code) {
            case 1:
                // enforceInterface throws a SecurityException when the token at the front of the
                // Parcel does not match this descriptor, so a transaction built for another
                // interface is rejected before any field is read.
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                // Java evaluates call arguments left to right, so the first byte in the Parcel
                // becomes the first parameter and the second byte becomes the second.
                setConnectionPriority(data.readByte(), data.readByte());
                // writeNoException writes the status header that the caller's readException
                // expects; without it, the caller would misread the reply.
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                // The boolean is sent as an int where any nonzero value means true, and the string
                // comes after it; swapping these reads would shift every later field.
                setClientConfig(data.readByte(), data.readByte(), 0 != data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                // createByteArray reads a length prefix and then that many bytes, and returns null
                // when the sender wrote a negative length.
                writeCharacteristicBytes(data.readString(), data.readInt(), data.createByteArray());
                reply.writeNoException();
                return true;
            case 4: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                // This is the presence flag for the optional UUID. A nonzero int means a
                // ParcelUuid follows and is built by its CREATOR; zero means nothing follows and
                // null is passed on.
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                startServiceSearch(text, firstInt, secondInt, firstUuid);
                reply.writeNoException();
                return true;
            }
            case 5: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                // These two ints sit between the two optional UUIDs, so they must be read after
                // the first UUID's flag and body and before the second flag.
                int thirdInt = data.readInt();
                int fourthInt = data.readInt();
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                connectGatt(text, firstInt, secondInt, firstUuid, thirdInt, fourthInt, secondUuid);
                reply.writeNoException();
                return true;
            }
            case 6: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int thirdInt = data.readInt();
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                // The last int argument is read only after the second UUID, because it follows
                // that UUID in the Parcel.
                requestMtu(text, firstInt, secondInt, firstUuid, thirdInt, secondUuid, data.readInt());
                reply.writeNoException();
                return true;
            }
            case 7: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int thirdInt = data.readInt();
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                // A third optional UUID follows directly after the second. For example, flags 1,
                // 0, 1 give a real first UUID, a null second and a real third.
                if (0 != data.readInt()) {
                    thirdUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    thirdUuid = null;
                }
                setPhy(text, firstInt, secondInt, firstUuid, thirdInt, secondUuid, thirdUuid);
                reply.writeNoException();
                return true;
            }
            case 8:
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                disconnect(data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            case 9: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                int thirdInt = data.readInt();
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int fourthInt = data.readInt();
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                // Codes 9 and 10 share the same leading layout: string, three ints, UUID, int,
                // UUID. Code 9 then reads one more byte array, so the two differ only in that
                // trailing field.
                startAdvertisingWithData(text, firstInt, secondInt, thirdInt, firstUuid, fourthInt, secondUuid, data.createByteArray());
                reply.writeNoException();
                return true;
            }
            case 10: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                int thirdInt = data.readInt();
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int fourthInt = data.readInt();
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                startAdvertising(text, firstInt, secondInt, thirdInt, firstUuid, fourthInt, secondUuid);
                reply.writeNoException();
                return true;
            }
            case 11:
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                cancelPendingConnect(data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            case 12: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                int thirdInt = data.readInt();
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int fourthInt = data.readInt();
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                if (0 != data.readInt()) {
                    thirdUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    thirdUuid = null;
                }
                // This is the longest layout handled here: string, three ints, optional UUID, int,
                // two optional UUIDs, then a byte array, for nine arguments in all.
                readCharacteristic(text, firstInt, secondInt, thirdInt, firstUuid, fourthInt, secondUuid, thirdUuid, data.createByteArray());
                reply.writeNoException();
                return true;
            }
            case 13: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                int thirdInt = data.readInt();
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int fourthInt = data.readInt();
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                if (0 != data.readInt()) {
                    thirdUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    thirdUuid = null;
                }
                // Same layout as code 12, without the trailing byte array.
                stopAdvertising(text, firstInt, secondInt, thirdInt, firstUuid, fourthInt, secondUuid, thirdUuid);
                reply.writeNoException();
                return true;
            }
            case 14: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                String text = data.readString();
                int firstInt = data.readInt();
                int secondInt = data.readInt();
                if (0 != data.readInt()) {
                    firstUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    firstUuid = null;
                }
                int thirdInt = data.readInt();
                if (0 != data.readInt()) {
                    secondUuid = (ParcelUuid) ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                // Same layout as code 6, except that a byte array rather than an int follows the
                // second UUID.
                writeCharacteristicWithData(text, firstInt, secondInt, firstUuid, thirdInt, secondUuid, data.createByteArray());
                reply.writeNoException();
                return true;
            }
            case 15:
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                discoverServices(data.readString(), data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            // This value is IBinder.INTERFACE_TRANSACTION; the reply carries only the descriptor
            // string, with no interface check and no status header.
            case 1598968902:
                reply.writeString("com.samsung.android.sdk.bt.gatt.IBluetoothGattCallback");
                return true;
            default:
                // Binder.onTransact handles the platform's standard codes and returns false for
                // any other unknown code, which the caller sees as an unhandled transaction.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
