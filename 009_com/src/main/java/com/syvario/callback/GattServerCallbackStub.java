/*
 * Receives callback transactions and turns them into calls on the abstract callback methods that a
 * subclass implements. The constructor registers the instance as the local implementation of the
 * interface descriptor. This lets asInterface return the object itself when it is local and wrap a
 * remote binder in GattServerCallbackProxy otherwise. onTransact checks the interface token, reads
 * the arguments in exactly the order the proxy wrote them, invokes the callback and writes a
 * no-exception reply. Codes it does not know fall through to Binder's default handling.
 */
package com.syvario.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.RemoteException;

/**
 * Abstract because it implements none of the nine callbacks; a subclass supplies them and inherits
 * the unmarshalling.
 */
public abstract class GattServerCallbackStub extends Binder implements GattServerCallback {

    public GattServerCallbackStub() {
        // attachInterface lets queryLocalInterface on this binder return this instance. Without
        // it, asInterface would wrap even a same-process stub in a proxy and send every call
        // through transact.
        this.attachInterface(this, "com.broadcom.bt.gatt.IBluetoothGattServerCallback");
    }

    /**
     * A null binder yields null. A binder whose local interface is a GattServerCallback is
     * returned directly with no marshalling. Any other binder is wrapped in a new proxy on each
     * call.
     */
    public static GattServerCallback asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iIn = obj.queryLocalInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
        // The instanceof test rejects a local object registered under the same descriptor but of
        // another type, and such an object gets a proxy instead.
        if ((iIn != null) && (iIn instanceof GattServerCallback)) {
            return (GattServerCallback) iIn;
        } else {
            return new GattServerCallbackProxy(obj);
        }
    }

    @Override
    public IBinder asBinder() {
        // The stub is itself the Binder, so it returns itself.
        return this;
    }

    /**
     * Unmarshals an incoming transaction and dispatches it to the matching callback method.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Answers a descriptor query by writing the descriptor string, with no token check
            // because such a request carries no arguments.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                return true;

            case 1:
                // enforceInterface consumes the token the proxy wrote first and throws
                // SecurityException on a mismatch, so no argument is read from a foreign parcel.
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                byte param0 = data.readByte();
                byte param1 = data.readByte();
                onDeviceEvent(param0, param1);
                // Writes the success marker that the proxy's readException consumes. If the
                // callback throws, this line is skipped and the exception leaves onTransact.
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                String param2 = data.readString();
                int param3 = data.readInt();
                // Returns null when the proxy sent a null array (length -1).
                byte[] param4_array = data.createByteArray();
                onAttributeValue(param2, param3, param4_array);
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                byte param5 = data.readByte();
                byte param6 = data.readByte();
                boolean param7;
                int param7_int = data.readInt();
                // Any non-zero int becomes true, while the proxy only ever sends 0 or 1.
                if (0 != param7_int) {
                    param7 = true;
                } else {
                    param7 = false;
                }
                String param8 = data.readString();
                onConnectionChanged(param5, param6, param7, param8);
                reply.writeNoException();
                return true;
            case 4:
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                byte param9 = data.readByte();
                int param10 = data.readInt();
                int param11 = data.readInt();
                ParcelUuid parcelUuid = null;
                // Presence flag: the UUID body is read only when it is non-zero. Reading the body
                // unconditionally after a 0 flag would consume later data as UUID bytes.
                int flag_uuid = data.readInt();
                if (0 != flag_uuid) {
                    parcelUuid = ParcelUuid.CREATOR.createFromParcel(data);
                }
                onServiceAdded(param9, param10, param11, parcelUuid);
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                String param12 = data.readString();
                int param13 = data.readInt();
                int param14 = data.readInt();
                boolean param15;
                int param15_int = data.readInt();
                if (0 != param15_int) {
                    param15 = true;
                } else {
                    param15 = false;
                }
                int param16 = data.readInt();
                int param17 = data.readInt();
                ParcelUuid param18 = null;
                // param15_int has done its work for the boolean and is reused as the presence flag
                // for each UUID that follows.
                param15_int = data.readInt();
                if (0 != param15_int) {
                    param18 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                // This int lies between the two UUID blocks, so it is read only after the first
                // block has been fully consumed or skipped.
                int param19 = data.readInt();
                ParcelUuid param20 = null;
                param15_int = data.readInt();
                if (0 != param15_int) {
                    param20 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                onReadRequest(param12, param13, param14, param15, param16, param17, param18,
                        param19, param20);
                reply.writeNoException();
                return true;
            case 6:
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                String param21 = data.readString();
                int param22 = data.readInt();
                int param23 = data.readInt();
                boolean param24;
                int param24_int = data.readInt();
                if (0 != param24_int) {
                    param24 = true;
                } else {
                    param24 = false;
                }
                int param25 = data.readInt();
                int param26 = data.readInt();
                ParcelUuid param27 = null;
                param24_int = data.readInt();
                if (0 != param24_int) {
                    param27 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                int param28 = data.readInt();
                ParcelUuid param29 = null;
                param24_int = data.readInt();
                if (0 != param24_int) {
                    param29 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                // Third UUID, read straight after the second with no int between them, mirroring
                // the proxy's write order.
                ParcelUuid param30 = null;
                param24_int = data.readInt();
                if (0 != param24_int) {
                    param30 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                onWriteRequest(param21, param22, param23, param24, param25, param26,
                        param27, param28, param29, param30);
                reply.writeNoException();
                return true;
            // Case 8 appears before case 7, but only the values matter: 8 is descriptor write and
            // 7 is descriptor read, matching the codes the proxy sends.
            case 8:
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                String param31 = data.readString();
                int param32 = data.readInt();
                int param33 = data.readInt();
                int param34 = data.readInt();
                boolean param35;
                int param35_int = data.readInt();
                if (0 != param35_int) {
                    param35 = true;
                } else {
                    param35 = false;
                }
                boolean param36;
                // The second boolean has its own int in the stream. Reusing the variable does not
                // merge the two flags.
                param35_int = data.readInt();
                if (0 != param35_int) {
                    param36 = true;
                } else {
                    param36 = false;
                }
                int param37 = data.readInt();
                int param38 = data.readInt();
                ParcelUuid param39 = null;
                param35_int = data.readInt();
                if (0 != param35_int) {
                    param39 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                int param40 = data.readInt();
                ParcelUuid param41 = null;
                param35_int = data.readInt();
                if (0 != param35_int) {
                    param41 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                ParcelUuid param42 = null;
                param35_int = data.readInt();
                if (0 != param35_int) {
                    param42 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                // The byte array comes last, after three UUID blocks, and is null when the sender
                // passed null.
                byte[] param43 = data.createByteArray();
                onDescriptorWriteRequest(param31, param32, param33, param34, param35, param36,
                        param37, param38, param39, param40, param41, param42, param43);
                reply.writeNoException();
                return true;
            case 7:
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                String param44 = data.readString();
                int param45 = data.readInt();
                int param46 = data.readInt();
                int param47 = data.readInt();
                boolean param48;
                int param48_int = data.readInt();
                if (0 != param48_int) {
                    param48 = true;
                } else {
                    param48 = false;
                }
                boolean param49;
                param48_int = data.readInt();
                if (0 != param48_int) {
                    param49 = true;
                } else {
                    param49 = false;
                }
                int param50 = data.readInt();
                int param51 = data.readInt();
                ParcelUuid param52 = null;
                param48_int = data.readInt();
                if (0 != param48_int) {
                    param52 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                int param53 = data.readInt();
                ParcelUuid param54 = null;
                param48_int = data.readInt();
                if (0 != param48_int) {
                    param54 = ParcelUuid.CREATOR.createFromParcel(data);
                }
                // Here the array follows only two UUID blocks, unlike case 8, which has three.
                byte[] param55 = data.createByteArray();
                onDescriptorReadRequest(param44, param45, param46, param47, param48, param49,
                        param50, param51, param52, param53, param54, param55);
                reply.writeNoException();
                return true;
            // Code 9 carries a string, an int and one boolean int, in that order.
            case 9:
                data.enforceInterface("com.broadcom.bt.gatt.IBluetoothGattServerCallback");
                String param56 = data.readString();
                int param57 = data.readInt();
                boolean param58;
                int param58_int = data.readInt();
                if (0 != param58_int) {
                    param58 = true;
                } else {
                    param58 = false;
                }
                onPeerState(param56, param57, param58);
                reply.writeNoException();
                return true;
            default:
                // Binder.onTransact handles the codes the framework defines for every binder and
                // returns false for the rest.
                return super.onTransact(code, data, reply, flags);
        }
    }

}
