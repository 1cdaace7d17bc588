/*
 * Receives Binder transactions for a GATT service interface and turns each one into a call on an
 * abstract method that a subclass supplies. onTransact reads the arguments from the incoming
 * Parcel in a fixed order for each transaction code and calls the matching method. It then writes
 * a no-exception header, followed by a result for codes 1 to 3 only. On the client side,
 * asInterface returns an in-process implementation registered under the same descriptor string, or
 * otherwise wraps the binder in a GattServiceProxy. Arguments are read by position, so a caller
 * must write them in exactly the order each case reads them, or every later field shifts.
 */
package com.c.a.a.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.RemoteException;

import java.util.List;

/**
 * The GattService methods are left abstract, so a concrete subclass supplies the behaviour and
 * this class only does the unmarshalling; because it extends Binder, an instance can itself be
 * handed out as the service's IBinder.
 */
public abstract class BluetoothGattStub extends Binder implements GattService {
    // Returns the local implementation when available, otherwise wraps the remote binder in a proxy.
    public static GattService asInterface(IBinder obj) {
        // A null binder gives null rather than a proxy, so callers must check the result before
        // use.
        if (obj == null) {
            return null;
        }
        // queryLocalInterface returns an object only when one was attached to this binder under
        // the same descriptor string; for a binder from another process it is null and control
        // falls through to the proxy.
        IInterface iInterface = obj.queryLocalInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
        // The instanceof test keeps an attached object of some other interface type from failing
        // the cast, sending it to the proxy path instead.
        if (iInterface != null && iInterface instanceof GattService) return (GattService) iInterface;
        return new GattServiceProxy(obj);
    }

    // Each nullable ParcelUuid is preceded by an int marker: non-zero means a value follows.
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // INTERFACE_TRANSACTION is the framework's descriptor query; replying with the
            // descriptor string lets a peer confirm which interface this binder speaks.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                return true;
            case 1: {
                // enforceInterface reads the token the caller wrote first and throws
                // SecurityException if it differs, which is why every case calls it before reading
                // any argument.
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                // createIntArray reads a length and then that many ints; a written length of -1
                // yields a null array, which is passed on as is.
                int[] ids = data.createIntArray();
                List devices = getConnectedDevices(ids);
                reply.writeNoException();
                // writeTypedList writes the size and then each element through its own
                // writeToParcel; a null list is written as -1.
                reply.writeTypedList(devices);
                return true;
            }
            case 2: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                // The id is a single byte, and the boolean travels as an int where any non-zero
                // value, for example 2, reads as true.
                byte id = data.readByte();
                boolean enabled;
                enabled = 0 != data.readInt();
                boolean result = setFlag(id, enabled);
                reply.writeNoException();
                // The boolean result goes back as 1 or 0 after the no-exception header, so the
                // reader has to consume that header before calling readInt.
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            case 3: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                boolean enabled;
                enabled = 0 != data.readInt();
                // createTypedArray reads a count and then, for each element, a marker int before
                // the ParcelUuid body, so null entries in the array survive the trip.
                ParcelUuid[] uuids = data.createTypedArray(ParcelUuid.CREATOR);
                boolean result = setFlagWithUuids(id, enabled, uuids);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            case 4: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                boolean enabled;
                enabled = 0 != data.readInt();
                // setOption returns nothing, so only the no-exception header is written; codes 4
                // through 33 all reply this way.
                setOption(id, enabled);
                reply.writeNoException();
                return true;
            }
            case 5: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                ParcelUuid uuid;
                // A zero marker yields null without consuming any UUID bytes, so the next field is
                // read straight after the marker.
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                // The strong binder is read after the optional UUID and passed through
                // ClientCallbackStub.asInterface, so registerCallback receives that interface type
                // rather than the raw IBinder.
                registerCallback(uuid, ClientCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case 6: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                clearAll(id);
                reply.writeNoException();
                return true;
            }
            case 7: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                // readString can yield null if the caller wrote a null string; the address is
                // passed on without any check.
                String address = data.readString();
                boolean enabled;
                enabled = 0 != data.readInt();
                setAddressFlag(id, address, enabled);
                reply.writeNoException();
                return true;
            }
            case 8: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                addAddress(id, address);
                reply.writeNoException();
                return true;
            }
            case 9: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                clearScanFilter(id, address);
                reply.writeNoException();
                return true;
            }
            case 10: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                disconnect(id, address);
                reply.writeNoException();
                return true;
            }
            case 11: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                // Cases 11 to 15 share the prefix id byte, address, two ints, optional UUID, int,
                // optional UUID, and differ only in the fields that follow the second UUID.
                byte id = data.readByte();
                String address = data.readString();
                int first = data.readInt();
                int second = data.readInt();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                int third = data.readInt();
                ParcelUuid secondUuid;
                if (0 != data.readInt()) {
                    secondUuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                // For case 11 with both UUIDs absent, the wire order is byte, string, int, int,
                // marker 0, int, marker 0, then this option byte; each marker stands where a UUID
                // body would otherwise be.
                byte option = data.readByte();
                startScan(id, address, first, second, uuid, third, secondUuid, option);
                reply.writeNoException();
                return true;
            }
            case 12: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                int first = data.readInt();
                int second = data.readInt();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                int third = data.readInt();
                ParcelUuid secondUuid;
                if (0 != data.readInt()) {
                    secondUuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                int fourth = data.readInt();
                byte option = data.readByte();
                // createByteArray reads a length and then the bytes, and a negative length yields
                // null; the byte array is the last field in cases 12, 14, 30, 31 and 32.
                byte[] value = data.createByteArray();
                startScanWithData(id, address, first, second, uuid, third, secondUuid, fourth, option, value);
                reply.writeNoException();
                return true;
            }
            case 13: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                int first = data.readInt();
                int second = data.readInt();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                int third = data.readInt();
                ParcelUuid secondUuid;
                if (0 != data.readInt()) {
                    secondUuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                // Case 13 adds a third optional UUID ahead of the option byte, while case 14 adds
                // that UUID and also the trailing int and byte array of case 12.
                ParcelUuid thirdUuid;
                if (0 != data.readInt()) {
                    thirdUuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    thirdUuid = null;
                }
                byte option = data.readByte();
                startScanWithUuid(id, address, first, second, uuid, third, secondUuid, thirdUuid, option);
                reply.writeNoException();
                return true;
            }
            case 14: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                int first = data.readInt();
                int second = data.readInt();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                int third = data.readInt();
                ParcelUuid secondUuid;
                if (0 != data.readInt()) {
                    secondUuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                ParcelUuid thirdUuid;
                if (0 != data.readInt()) {
                    thirdUuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    thirdUuid = null;
                }
                int fourth = data.readInt();
                byte option = data.readByte();
                byte[] value = data.createByteArray();
                startScanWithDataAndUuid(id, address, first, second, uuid, third, secondUuid, thirdUuid, fourth, option, value);
                reply.writeNoException();
                return true;
            }
            case 15: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                int first = data.readInt();
                int second = data.readInt();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                int third = data.readInt();
                ParcelUuid secondUuid;
                if (0 != data.readInt()) {
                    secondUuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                boolean enabled;
                // Case 15 ends with a boolean read from an int, where cases 11 to 14 have an
                // option byte.
                enabled = 0 != data.readInt();
                startScanFiltered(id, address, first, second, uuid, third, secondUuid, enabled);
                reply.writeNoException();
                return true;
            }
            case 16: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                removeFilter(id, address);
                reply.writeNoException();
                return true;
            }
            case 17: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                boolean enabled;
                enabled = 0 != data.readInt();
                setScanFlag(id, address, enabled);
                reply.writeNoException();
                return true;
            }
            case 18: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                removeScanRecord(id, address);
                reply.writeNoException();
                return true;
            }
            case 19: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                // Case 19 follows the same layout as case 5, but it wraps the binder with
                // ServerCallbackStub and registers it through registerServerCallback.
                registerServerCallback(uuid, ServerCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case 20: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                resetAll(id);
                reply.writeNoException();
                return true;
            }
            case 21: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                boolean enabled;
                enabled = 0 != data.readInt();
                setScanFlagAll(id, address, enabled);
                reply.writeNoException();
                return true;
            }
            case 22: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                setAddress(id, address);
                reply.writeNoException();
                return true;
            }
            case 23: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                // Cases 23, 24 and 28 carry no address: the id byte is followed by ints and then
                // one optional UUID at the end.
                int first = data.readInt();
                int second = data.readInt();
                int third = data.readInt();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                setServiceFlag(id, first, second, third, uuid);
                reply.writeNoException();
                return true;
            }
            case 24: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                int first = data.readInt();
                int second = data.readInt();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                setServiceFlagShort(id, first, second, uuid);
                reply.writeNoException();
                return true;
            }
            case 25: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                ParcelUuid uuid;
                // Cases 25 and 26 reverse that order, reading the optional UUID right after the id
                // and the ints after it.
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                int first = data.readInt();
                int second = data.readInt();
                setCharacteristicFlag(id, uuid, first, second);
                reply.writeNoException();
                return true;
            }
            case 26: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                int first = data.readInt();
                setCharacteristicFlagShort(id, uuid, first);
                reply.writeNoException();
                return true;
            }
            case 27: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                resetScan(id);
                reply.writeNoException();
                return true;
            }
            case 28: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                int first = data.readInt();
                int second = data.readInt();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                resetServiceFlag(id, first, second, uuid);
                reply.writeNoException();
                return true;
            }
            case 29: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                stopScanAll(id);
                reply.writeNoException();
                return true;
            }
            case 30: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                // Case 30 has no UUID fields at all: id, address, three ints, then the byte array.
                int first = data.readInt();
                int second = data.readInt();
                int third = data.readInt();
                byte[] value = data.createByteArray();
                sendData(id, address, first, second, third, value);
                reply.writeNoException();
                return true;
            }
            case 31: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                byte id = data.readByte();
                String address = data.readString();
                int first = data.readInt();
                int second = data.readInt();
                ParcelUuid uuid;
                if (0 != data.readInt()) {
                    uuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                int third = data.readInt();
                ParcelUuid secondUuid;
                if (0 != data.readInt()) {
                    secondUuid = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    secondUuid = null;
                }
                boolean enabled;
                // Case 31 uses the case 15 layout and then adds a byte array after its boolean.
                enabled = 0 != data.readInt();
                byte[] value = data.createByteArray();
                sendDataWithUuid(id, address, first, second, uuid, third, secondUuid, enabled, value);
                reply.writeNoException();
                return true;
            }
            case 32: {
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                // Case 32 carries neither an id byte nor an address and starts directly with three
                // ints.
                int first = data.readInt();
                int second = data.readInt();
                int third = data.readInt();
                byte option = data.readByte();
                byte[] value = data.createByteArray();
                sendRawData(first, second, third, option, value);
                reply.writeNoException();
                return true;
            }
            case 33:
                // Case 33 reads nothing beyond the interface token.
                data.enforceInterface("com.samsung.android.sdk.bt.gatt.IBluetoothGatt");
                releaseAll();
                reply.writeNoException();
                return true;
        }
        // Codes not handled above go to Binder.onTransact, which deals with the framework's own
        // codes and returns false for any it does not know.
        return super.onTransact(code, data, reply, flags);
    }
}
