/*
 * Manages one classic Bluetooth RFCOMM link. connect starts a ConnectThread that opens the socket,
 * startWorkers launches protocol, write-pump and read threads around ResponseCommand, and shutdown
 * tears everything down on a ShutdownThread. These threads share this object's package-private
 * fields: socket, connected and the thread references. A registered ConnectionReceiver reports
 * link and bond broadcasts. startWorkers is meant to follow a successful connect, because
 * ReadThread returns and write refuses while socket is null.
 */
package com.dortano.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.dortano.ble.ResponseCommand;
import com.dortano.handler.ErrorReporter;
import com.dortano.utils.LogUtil;
import com.dortano.utils.MessageToast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class ClassicConnection {

    /**
     * context is static, so the context passed to the most recently built instance is the one
     * every instance uses.
     */
    static Context context = null;
    private BluetoothAdapter adapter = null;
    public ClassicConnection(Context context, BluetoothAdapter adapter) {
        super();
        ClassicConnection.context = context;
        this.adapter = adapter;
    }

    private ConnectThread connectThread = null;
    BluetoothDevice device = null;
    Thread pairThread = null;
    Thread readThread = null;
    Thread protocolThread = null;
    Thread writeThread = null;
    BluetoothSocket socket = null;
    /**
     * Set true by the pump and read threads when they start and cleared by ShutdownThread. write
     * and both thread loops check it.
     */
    boolean connected = false;

    /**
     * The well-known Serial Port Profile UUID, used by ConnectThread on platforms below
     * GINGERBREAD_MR1.
     */
    static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Register the connection and bond state receiver once
     */
    private boolean receiverRegistered = false;
    /**
     * Guarded by receiverRegistered, so connect and PairThread can both call this without
     * registering the receiver again.
     */
    final void registerReceiver() {
        if (!receiverRegistered) {
            context.registerReceiver(bondReceiver, createIntentFilter());
            receiverRegistered = true;
        }
    }

    /**
     * Unregister broadcast listeners
     */
    public void unregisterReceiver() {
        // Skips the call when nothing is registered, since Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (receiverRegistered) {
            context.unregisterReceiver(bondReceiver);
            receiverRegistered = false;
        }
    }

    private final BroadcastReceiver bondReceiver = new ConnectionReceiver(this);
    private static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();

        // Register for broadcasts when the device creates a bond, A connection
        // has been
        // established with a remote device
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        return filter;
    }

    /**
     * Returns false while a connect thread reference is held. Only cancelConnect clears that
     * reference, including when ShutdownThread calls it, so after a finished or failed attempt a
     * new connect is refused until then.
     */
    public boolean connect(BluetoothDevice device) {
        if (connectThread != null) {
            LogUtil.log("SN_BluetoothConnection", "connectThread is Running");
            return false;
        }
        registerReceiver();

        this.device = device;
        connectThread = new ConnectThread(this);
        connectThread.start();
        return true;
    }

    /**
     * Interrupts the connect thread and drops the reference, which lets connect start a new
     * attempt.
     */
    public void cancelConnect() {
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
    }

    public void shutdown() {
        new ShutdownThread(this).start();
    }

    /**
     * Each call starts a new PairThread and overwrites pairThread, so shutdown interrupts only the
     * latest one.
     */
    public void pairDevice(BluetoothDevice device) {

        pairThread = new PairThread(this, device);
        pairThread.start();
    }

    /**
     * Ready means all three worker threads exist, a pump or read thread has set connected, and
     * ResponseCommand reports that it is running.
     */
    public boolean isReady() {

        return (readThread != null && protocolThread != null
                && writeThread != null && connected && ResponseCommand.isRunning());
    }

    /**
     * Workers start only when isReady is false, and any earlier thread references are overwritten.
     * prepareProcessing runs before any worker starts, and code 4105 is sent after all three are
     * started.
     */
    public void startWorkers() {
        if (isReady())
            return;

        ResponseCommand.prepareProcessing();
        protocolThread = new ProtocolThread(this);
        protocolThread.start();

        writeThread = new InputPumpThread(this);
        writeThread.start();

        readThread = new ReadThread(this);
        readThread.start();

        ErrorReporter.sendEmpty(4105);
    }

    /**
     * Writes length bytes from start, treating buffer as circular. A range that runs past the end
     * is copied into one array that wraps to index 0: with a 10000-byte buffer, start 9995 and
     * length 12 copy 5 bytes from 9995, then 7 from 0. Returns true after a successful write and
     * false on IOException. Without a socket or connection it also returns false, after a toast
     * asks the user to connect first.
     */
    final boolean write(byte[] buffer, int start, int length) {
        if (socket != null && connected) {
            OutputStream outStream;
            try {
                outStream = socket.getOutputStream();
                if (start + length > buffer.length) {
                    byte[] temp = new byte[length];
                    System.arraycopy(buffer, start, temp, 0,
                            buffer.length - start);
                    System.arraycopy(buffer, 0, temp, buffer.length - start,
                            start + length - buffer.length);

                    outStream.write(temp);
                } else {
                    outStream.write(buffer, start, length);
                }

                return true;
            } catch (IOException e) {

                e.printStackTrace();
                return false;
            }
        } else {
            MessageToast.getInstance();
            MessageToast.show(context, "没有连接，请先连接设备");
        }

        return false;
    }


}
