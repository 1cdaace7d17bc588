/*
 * Receives incoming Binder transactions for a Bluetooth GATT service interface and turns each one
 * into a call on an abstract BluetoothGatt method that a concrete subclass supplies. The static
 * asInterface gives callers a BluetoothGatt for any IBinder, either the same-process object or a
 * GattProxy wrapping the binder. The class keeps no fields. The same descriptor string must be
 * used by asInterface, by the descriptor reply and by every enforceInterface check. In each
 * transaction case, arguments are read in exactly the order the sending side wrote them, so the
 * two sides must change together.
 */
package com.syvario.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.RemoteException;

import java.util.List;

/**
 * Abstract Binder that is the receiving end of BluetoothGatt: a subclass implements the interface
 * methods and this class only unpacks the Parcel and writes the reply header.
 */
public abstract class BluetoothGattStub extends Binder implements BluetoothGatt {
    /**
     * Returns null for a null binder, the object itself when it lives in this process, or else a
     * GattProxy built around the binder.
     */
    public static BluetoothGatt asInterface(IBinder obj) {
        IInterface queryLocalInterface;
        if (obj == null) {
            return null;
        }
        // queryLocalInterface returns an interface only when one was attached to this binder under
        // the given descriptor, which happens only in the owning process, so for a remote binder
        // it is null.
        queryLocalInterface = obj.queryLocalInterface("com.broadcom.bt.gatt.IBluetoothGatt");

        // The instanceof test keeps a different interface type registered under the same
        // descriptor from causing a ClassCastException; such a binder falls through to the proxy
        // path.
        if ((queryLocalInterface != null) && ((queryLocalInterface instanceof BluetoothGatt))) {
            return (BluetoothGatt) queryLocalInterface;
        } else {
            return new GattProxy(obj);
        }
    }

    /**
     * The transaction code selects the method. Each case reads its arguments from data in
     * sequence, calls the subclass, marks success in reply, and returns true to report the code as
     * handled.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Interface descriptor query
            case 1598968902: {
                // The reply holds only the descriptor string, with no exception header, which is
                // what the platform's descriptor query (IBinder.INTERFACE_TRANSACTION) reads back.
                reply.writeString("com.broadcom.bt.gatt.IBluetoothGatt");
                return true;
            }
            case 1: {
                // The interface token comes before every argument, so this check runs first. A
                // parcel written for another interface throws SecurityException before any
                // argument is read.
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                int[] _arg1 = data.createIntArray();
                List _result = getDevicesMatchingConnectionStates(_arg1);
                reply.writeNoException();
                // The result goes out as a count followed by each element, so every element must
                // be Parcelable. A null list is written as count -1.
                reply.writeTypedList(_result);
                return true;
            }
            case 2: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                // Booleans travel as ints: 0 gives false and any other value (1, or even -1) gives
                // true. The false initialiser is always overwritten.
                boolean _arg1 = false;
                int _arg2 = data.readInt();
                if (0 == _arg2) {
                    _arg1 = false;
                } else {
                    _arg1 = true;
                }
                setScanEnabled(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case 3: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                boolean _arg1 = false;
                int _arg2 = data.readInt();
                if (0 == _arg2) {
                    _arg1 = false;
                } else {
                    _arg1 = true;
                }
                // createTypedArray reads a length and then that many ParcelUuid entries. A length
                // of -1 yields a null array, which is passed on as is.
                ParcelUuid[] _arg22 = data.createTypedArray(ParcelUuid.CREATOR);
                startScanWithFilters(_arg0, _arg1, _arg22);
                reply.writeNoException();
                return true;
            }
            case 4: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                boolean _arg1 = false;
                int _arg2 = data.readInt();
                if (0 == _arg2) {
                    _arg1 = false;
                } else {
                    _arg1 = true;
                }
                setAdvertisingEnabled(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case 5: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                // A nullable UUID is preceded by an int flag. When the flag is 0, no UUID bytes
                // follow, so the next read starts directly at the callback binder.
                ParcelUuid _arg0 = null;
                int _arg1 = data.readInt();
                if (0 != _arg1) {
                    _arg0 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                // The caller's binder is turned into a GattCallback so the implementation can call
                // back into the process that registered.
                IBinder iBinder = data.readStrongBinder();
                GattCallback _arg2 = GattCallbackStub.asInterface(iBinder);
                registerScanner(_arg0, _arg2);
                reply.writeNoException();
                return true;
            }
            // Only a single byte follows the token here, so any other payload would go unread and
            // be ignored.
            case 6: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                unregisterScanner(_arg0);
                reply.writeNoException();
                return true;
            }
            case 7: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                boolean _arg2 = false;
                int _arg3 = data.readInt();
                if (0 == _arg3) {
                    _arg2 = false;
                } else {
                    _arg2 = true;
                }
                connectClient(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case 8: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                stopScan(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case 9: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                registerClient(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case 10: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                unregisterClient(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            // Layout: byte, string, int, int, [flag, UUID], int, [flag, UUID], byte. A zero flag
            // skips its UUID, so the trailing byte sits right after the flag.
            case 11: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                ParcelUuid _arg4 = null;
                int _arg5 = data.readInt();
                if (0 != _arg5) {
                    _arg4 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg4 = null;
                }
                int _arg6 = data.readInt();
                ParcelUuid _arg7 = null;
                int _arg8 = data.readInt();
                if (0 != _arg8) {
                    _arg7 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg7 = null;
                }
                // Java evaluates arguments left to right, so the inline readByte runs after every
                // earlier read and takes the last field of the parcel.
                readAttribute(_arg0, _arg1, _arg2, _arg3, _arg4, _arg6, _arg7, data.readByte());
                reply.writeNoException();
                return true;
            }
            case 12: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                ParcelUuid _arg4 = null;
                int _arg5 = data.readInt();
                if (0 != _arg5) {
                    _arg4 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg4 = null;
                }
                int _arg6 = data.readInt();
                ParcelUuid _arg7 = null;
                int _arg8 = data.readInt();
                if (0 != _arg8) {
                    _arg7 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg7 = null;
                }
                // The three inline reads run in argument order: int, then byte, then byte array
                // (length then bytes, -1 meaning null). Reordering the arguments would shift which
                // bytes each parameter receives.
                writeAttribute(_arg0, _arg1, _arg2, _arg3, _arg4, _arg6, _arg7, data.readInt(), data.readByte(), data.createByteArray());
                reply.writeNoException();
                return true;
            }
            case 13: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                ParcelUuid _arg4 = null;
                int _arg5 = data.readInt();
                if (0 != _arg5) {
                    _arg4 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg4 = null;
                }
                int _arg6 = data.readInt();
                ParcelUuid _arg7 = null;
                int _arg8 = data.readInt();
                if (0 != _arg8) {
                    _arg7 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg7 = null;
                }
                // This case adds a third optional UUID after the second one, using the same
                // flag-then-value encoding, before the final byte.
                ParcelUuid _arg9 = null;
                int _arg10 = data.readInt();
                if (0 != _arg10) {
                    _arg9 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg9 = null;
                }
                byte _arg11 = data.readByte();
                startMultiAdvertisingWithData(_arg0, _arg1, _arg2, _arg3, _arg4, _arg6, _arg7, _arg9, _arg11);
                reply.writeNoException();
                return true;
            }
            case 14: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                ParcelUuid _arg4 = null;
                int _arg5 = data.readInt();
                if (0 != _arg5) {
                    _arg4 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg4 = null;
                }
                int _arg6 = data.readInt();
                ParcelUuid _arg7 = null;
                int _arg8 = data.readInt();
                if (0 != _arg8) {
                    _arg7 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg7 = null;
                }
                ParcelUuid _arg9 = null;
                int _arg10 = data.readInt();
                if (0 != _arg10) {
                    _arg9 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg9 = null;
                }
                // This case has the same prefix as the previous one, but after the third optional
                // UUID it reads an int, a byte and a byte array inline, in that order.
                startMultiAdvertising(_arg0, _arg1, _arg2, _arg3, _arg4, _arg6, _arg7, _arg9, data.readInt(), data.readByte(), data.createByteArray());
                reply.writeNoException();
                return true;
            }
            case 15: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                ParcelUuid _arg4 = null;
                int _arg5 = data.readInt();
                if (0 != _arg5) {
                    _arg4 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg4 = null;
                }
                int _arg6 = data.readInt();
                ParcelUuid _arg7 = null;
                int _arg8 = data.readInt();
                if (0 != _arg8) {
                    _arg7 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg7 = null;
                }
                // The inline 0 != readInt() decodes the trailing boolean exactly as the longer
                // if/else blocks in other cases do.
                setNotificationEnabled(_arg0, _arg1, _arg2, _arg3, _arg4, _arg6, _arg7, 0 != data.readInt());
                reply.writeNoException();
                return true;
            }
            case 16: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                flushPendingBatchResults(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case 17: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                // The boolean here is the last field and follows the string directly.
                setConnectable(_arg0, _arg1, 0 != data.readInt());
                reply.writeNoException();
                return true;
            }
            case 18: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                stopLeScan(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case 19: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                ParcelUuid _arg0 = null;
                int _arg1 = data.readInt();
                if (0 != _arg1) {
                    _arg0 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                // The server callback binder is converted with GattServerCallbackStub.asInterface,
                // which is separate from the client callback conversion used for scanner
                // registration.
                IBinder iBinder = data.readStrongBinder();
                GattServerCallback _arg2 = GattServerCallbackStub.asInterface(iBinder);
                registerServerCallback(_arg0, _arg2);
                reply.writeNoException();
                return true;
            }
            case 20: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                startServer(_arg0);
                reply.writeNoException();
                return true;
            }
            case 21: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                boolean _arg2 = false;
                int _arg3 = data.readInt();
                if (0 == _arg3) {
                    _arg2 = false;
                } else {
                    _arg2 = true;
                }
                connectGatt(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            case 22: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                disconnectGatt(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case 23: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                int _arg1 = data.readInt();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                ParcelUuid _arg4 = null;
                int _arg5 = data.readInt();
                if (0 != _arg5) {
                    _arg4 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg4 = null;
                }
                setConnectionParameters(_arg0, _arg1, _arg2, _arg3, _arg4);
                reply.writeNoException();
                return true;
            }
            // This differs from the previous case: after the byte come only two ints, not three,
            // before the optional UUID. Mixing the two layouts would misalign every later read.
            case 24: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                int _arg1 = data.readInt();
                int _arg2 = data.readInt();
                ParcelUuid _arg3 = null;
                int _arg4 = data.readInt();
                if (0 != _arg4) {
                    _arg3 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg3 = null;
                }
                readCharacteristic(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case 25: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                ParcelUuid _arg1 = null;
                int _arg2 = data.readInt();
                if (0 != _arg2) {
                    _arg1 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                // The two ints are read after the optional UUID, and the first one read becomes
                // the third argument. With a zero flag they follow the flag immediately.
                readDescriptor(_arg0, _arg1, data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            }
            case 26: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                ParcelUuid _arg1 = null;
                int _arg2 = data.readInt();
                if (0 != _arg2) {
                    _arg1 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                // One trailing int follows the optional UUID. It is read only after the UUID, if
                // present, has been consumed.
                discoverServices(_arg0, _arg1, data.readInt());
                reply.writeNoException();
                return true;
            }
            case 27: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                closeServer(_arg0);
                reply.writeNoException();
                return true;
            }
            case 28: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                int _arg1 = data.readInt();
                int _arg2 = data.readInt();
                ParcelUuid _arg3 = null;
                int _arg4 = data.readInt();
                if (0 != _arg4) {
                    _arg3 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg3 = null;
                }
                writeCharacteristic(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                return true;
            }
            case 29: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                refreshDevice(_arg0);
                reply.writeNoException();
                return true;
            }
            case 30: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                int _arg4 = data.readInt();
                // createByteArray reads a length and then that many bytes. Length -1 yields null
                // and length 0 an empty array; either is passed through unchanged.
                byte[] _arg5 = data.createByteArray();
                sendResponse(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                reply.writeNoException();
                return true;
            }
            case 31: {
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGatt");
                byte _arg0 = data.readByte();
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                ParcelUuid _arg4 = null;
                int _arg5 = data.readInt();
                if (0 != _arg5) {
                    _arg4 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg4 = null;
                }
                int _arg6 = data.readInt();
                ParcelUuid _arg7 = null;
                int _arg8 = data.readInt();
                if (0 != _arg8) {
                    _arg7 = ParcelUuid.CREATOR.createFromParcel(data);
                } else {
                    _arg7 = null;
                }
                // The boolean comes after both optional UUIDs and before the payload array, so its
                // position depends on how many UUIDs were present.
                boolean _arg9 = false;
                int _arg10 = data.readInt();
                if (0 == _arg10) {
                    _arg9 = false;
                } else {
                    _arg9 = true;
                }
                byte[] _arg11 = data.createByteArray();
                sendNotification(_arg0, _arg1, _arg2, _arg3, _arg4, _arg6, _arg7, _arg9, _arg11);
                reply.writeNoException();
                return true;
            }
        }
        // Codes with no matching case go to Binder's default handling, which covers the platform's
        // reserved codes and returns false for others, telling the sender the code was not
        // handled.
        return super.onTransact(code, data, reply, flags);
    }


}
