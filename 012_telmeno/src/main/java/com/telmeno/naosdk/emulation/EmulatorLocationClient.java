/*
 * Builds a KmlEmulator that sends locations from nao.kml, in the app's external .nao files
 * directory, to the given location client, and passes start and stop straight through to it.
 */
package com.telmeno.naosdk.emulation;

import android.content.ContextWrapper;
import android.util.Log;

import com.telmeno.naosdk.api.INAOLocationClient;

import java.io.File;

public class EmulatorLocationClient {

    private File directory;
    protected KmlEmulator kmlEmulator;

    public EmulatorLocationClient(INAOLocationClient client, ContextWrapper contextWrapper) {
        directory = contextWrapper.getExternalFilesDir(".nao");

        kmlEmulator = new KmlEmulator();
        // setClient runs before setFilePath and start, since start reports failures through the
        // client.
        kmlEmulator.setClient(client);

        File file = new File(directory, "nao.kml");
        String absolutePath = file.getAbsolutePath();
        Log.d(this.getClass().getName(), "kml file path " + absolutePath);
        kmlEmulator.setFilePath(absolutePath);
    }

    public void start() {
        kmlEmulator.start();
    }

    public void stop() {
        kmlEmulator.stop();
    }
}
