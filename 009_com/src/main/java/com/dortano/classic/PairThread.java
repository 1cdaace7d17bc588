/*
 * Tries to bond with a device by setting a PIN and requesting a bond through ReflectionUtils. It
 * retries up to four times, waiting 5 seconds after each attempt. Code 4106 reports failure,
 * either after four attempts without a bond or on any exception.
 */
package com.dortano.classic;

import android.bluetooth.BluetoothDevice;

import com.dortano.handler.ErrorReporter;
import com.dortano.utils.LogUtil;
import com.dortano.utils.ReflectionUtils;

class PairThread extends Thread {

    final ClassicConnection connection;
    final BluetoothDevice device;

    PairThread(ClassicConnection connection, BluetoothDevice device) {
        this.connection = connection;
        this.device = device;
    }

    public void run() {
        try
        {
            // Registering first lets ConnectionReceiver receive the bond-state broadcasts during
            // the attempts.
            connection.registerReceiver();

            int i = 0;

            String pin = "0000";
            String pairedDevice = device.getAddress();
            BluetoothDevice device0 = null;
            LogUtil.log("SN_BluetoothConnection", "pairDevice:" + pairedDevice);
            while (device.getBondState() != BluetoothDevice.BOND_BONDED && i < 4) { /* 绑定失败，则循环重新绑定，最多4次 */
                // Attempts 0 and 1 use PIN "0000"; attempts 2 and 3 use "1234".
                if (i < 2) {
                    pin = "0000";
                } else {
                    pin = "1234";
                }

                ReflectionUtils.setPin(device.getClass(), device, pin);
                ReflectionUtils.createBond(device.getClass(), device);
                i++;
                // Each attempt is followed by a 5-second wait before the bond state is checked
                // again, so four failures take about 20 seconds. An interrupt from shutdown throws
                // InterruptedException here, which is caught and reported as 4106.
                Thread.sleep(5000);
            }
            if (device.getBondState() != BluetoothDevice.BOND_BONDED
                    && i >= 4)
                ErrorReporter.sendEmpty(4106);
        }
        catch (Exception ex) {
            ErrorReporter.sendEmpty(4106);
            LogUtil.log("SN_BluetoothConnection", "setPiN failed:" + ex);
        }
    }
}
