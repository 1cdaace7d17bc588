/*
 * Forwards each callback to a remote binder as a synchronous Binder transaction. Every method
 * obtains a data Parcel and a reply Parcel, writes the interface token and then the arguments in a
 * fixed order, and calls transact with a per-method code. It then rethrows any exception the
 * receiver reported, through readException. Both parcels are recycled in finally, even when
 * transact or readException throws. The write order, encodings and codes must match
 * GattServerCallbackStub.onTransact exactly, or the receiver reads every later field out of place.
 */
package com.syvario.callback;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.RemoteException;

/**
 * Package-private: instances come from GattServerCallbackStub.asInterface when the binder has no
 * local implementation of the interface.
 */
class GattServerCallbackProxy implements GattServerCallback {
    /**
     * Binder that every call is sent to, set once by the constructor.
     */
    private IBinder remote;
    GattServerCallbackProxy(IBinder obj) {
        this.remote = obj;
    }

    @Override
    public IBinder asBinder() {
        // Returning the wrapped binder means that passing this proxy through Binder again hands on
        // the same remote object, not a new one.
        return this.remote;
    }

    @Override
    public void onDeviceEvent(byte arg0, byte arg1) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            // The token goes first because the stub's enforceInterface reads it before any
            // argument and rejects a parcel meant for another interface.
            data.writeInterfaceToken("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
            data.writeByte(arg0);
            data.writeByte(arg1);
            // Flags 0 make this a two-way call: the caller blocks until the stub has run the
            // callback and filled the reply. Code 1 pairs with case 1 in the stub.
            this.remote.transact(1, data, reply, 0);
            // Throws here if the stub wrote an exception into the reply instead of the
            // no-exception marker.
            reply.readException();
        }
        finally{
            // Parcels go back to the shared pool and must not be touched after recycling.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onAttributeValue(String arg0, int arg1, byte[] arg2) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
            data.writeString(arg0);
            data.writeInt(arg1);
            // A null array is written with length -1, and the stub's createByteArray turns that
            // back into null.
            data.writeByteArray(arg2);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
        }
        finally{
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onConnectionChanged(byte arg0, byte arg1, boolean arg2, String arg3) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try{
            data.writeInterfaceToken("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
            data.writeByte(arg0);
            data.writeByte(arg1);
            // Parcel has no plain boolean write here, so the flag travels as int 1 or 0. For
            // example, onConnectionChanged(2, 5, true, "x") writes the token, byte 2, byte 5, int
            // 1, then "x".
            if  (!arg2) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
            }
            data.writeString(arg3);
            this.remote.transact(3, data, reply, 0);
            reply.readException();
        }
        finally{
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onServiceAdded(byte arg0, int arg1, int arg2, ParcelUuid arg3) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try{
            data.writeInterfaceToken("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
            data.writeByte(arg0);
            data.writeInt(arg1);
            data.writeInt(arg2);
            // A nullable ParcelUuid is sent as a presence int: 0 alone for null, or 1 followed by
            // the UUID's own parcel form. The stub reads the int first to know whether a UUID body
            // follows.
            if(arg3 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg3.writeToParcel(data, 0);
            }
            this.remote.transact(4, data, reply, 0);
            reply.readException();
        }
        finally{
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onReadRequest(String arg0, int arg1, int arg2, boolean arg3,
                              int arg4, int arg5, ParcelUuid arg6, int arg7, ParcelUuid arg8) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
            data.writeString(arg0);
            data.writeInt(arg1);
            data.writeInt(arg2);
            if  (!arg3) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
            }
            data.writeInt(arg4);
            data.writeInt(arg5);
            if (arg6 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg6.writeToParcel(data, 0);
            }
            // This int sits between the two UUIDs, so its position depends on how many words the
            // first UUID block took. The stub only stays aligned because it reads the same
            // presence flag.
            data.writeInt(arg7);
            if (arg8 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg8.writeToParcel(data, 0);
            }
            // Code 5 pairs with case 5 in the stub.
            this.remote.transact(5, data, reply, 0);
            reply.readException();
        }
        finally{
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onWriteRequest(String arg0, int arg1, int arg2, boolean arg3,
                               int arg4, int arg5, ParcelUuid arg6, int arg7, ParcelUuid arg8, ParcelUuid arg9)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try{
            data.writeInterfaceToken("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
            data.writeString(arg0);
            data.writeInt(arg1);
            data.writeInt(arg2);
            if  (!arg3) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
            }
            data.writeInt(arg4);
            data.writeInt(arg5);
            if (arg6 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg6.writeToParcel(data, 0);
            }
            data.writeInt(arg7);
            if (arg8 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg8.writeToParcel(data, 0);
            }
            // Third UUID, written after the second with no int between them, matching the stub's
            // two consecutive flag reads.
            if (arg9 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg9.writeToParcel(data, 0);
            }
            // Code 6 pairs with case 6 in the stub.
            this.remote.transact(6, data, reply, 0);
            reply.readException();
        }
        finally{
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onDescriptorWriteRequest(String arg0, int arg1, int arg2, int arg3, boolean arg4,
                                         boolean arg5, int arg6, int arg7, ParcelUuid arg8, int arg9, ParcelUuid arg10,
                                         ParcelUuid arg11, byte[] arg12) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
            data.writeString(arg0);
            data.writeInt(arg1);
            data.writeInt(arg2);
            data.writeInt(arg3);
            if  (!arg4) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
            }
            // Second boolean, encoded independently as its own 0 or 1 int right after the first.
            if  (!arg5) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
            }
            data.writeInt(arg6);
            data.writeInt(arg7);
            if (arg8 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg8.writeToParcel(data, 0);
            }
            data.writeInt(arg9);
            if (arg10 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg10.writeToParcel(data, 0);
            }
            if (arg11 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg11.writeToParcel(data, 0);
            }
            // The byte array goes last, after all UUID blocks; null is sent as length -1.
            data.writeByteArray(arg12);
            // The descriptor write uses code 8 and the descriptor read below uses code 7. The
            // codes are tied to the stub's switch cases, not to declaration order.
            this.remote.transact(8, data, reply, 0);
            reply.readException();
        }
        finally{
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onDescriptorReadRequest(String arg0, int arg1, int arg2,
                                        int arg3, boolean arg4, boolean arg5, int arg6, int arg7,
                                        ParcelUuid arg8, int arg9, ParcelUuid arg10, byte[] arg11) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try{
            data.writeInterfaceToken("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
            data.writeString(arg0);
            data.writeInt(arg1);
            data.writeInt(arg2);
            data.writeInt(arg3);
            if  (!arg4) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
            }
            if  (!arg5) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
            }
            data.writeInt(arg6);
            data.writeInt(arg7);
            if (arg8 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg8.writeToParcel(data, 0);
            }
            data.writeInt(arg9);
            if (arg10 == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                arg10.writeToParcel(data, 0);
            }
            data.writeByteArray(arg11);
            // Code 7 pairs with case 7 in the stub.
            this.remote.transact(7, data, reply, 0);
            reply.readException();
        }
        finally{
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onPeerState(String arg0, int arg1, boolean arg2) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try{
            data.writeInterfaceToken("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
            data.writeString(arg0);
            data.writeInt(arg1);
            if  (!arg2) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
            }
            // Code 9 pairs with case 9 in the stub.
            this.remote.transact(9, data, reply, 0);
            reply.readException();
        }
        finally{
            reply.recycle();
            data.recycle();
        }
    }
}
