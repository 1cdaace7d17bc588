/*
 * Exercises the location handle and its client with the "emulator" key, using HostSupport's
 * recording listeners. The tests cover replaying fixes from a KML file, the error when that file
 * is gone, synchronizing without external storage, parsing decimal commas, turning engine fixes
 * into Android locations, and power mode. Each test builds its objects on the app that HostSupport
 * resets before it. It then uses await to run the main looper until the listeners have recorded
 * what is checked.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationProvider;

import com.telmeno.helpers.KmlParser;
import com.telmeno.helpers.StoragePaths;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoLocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Robolectric gives the handles an Application, a main looper and shadowed system services.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends HostSupport {

    @Test
    public void emulatorReplaysKmlFixesToListener() throws Exception {
        NAOLocationHandle handle = new NAOLocationHandle(app, HostService.class, "emulator", locationListener, sensorsListener);
        assertTrue(handle.start());
        // Three fixes cover the two point placemarks and the first point of the line string; the
        // wait allows up to 6 s.
        assertTrue(await(() -> fixes.size() >= 3, 6000));
        handle.stop();
        // Stopping is reported to onLocationStatusChanged as status -1, and this wait lets it
        // arrive before the lists are read below.
        await(() -> events.contains("status -1"), 1000);

        // Point placemarks with their accuracy, then the first point of the line string.
        Location first = fixes.get(0);
        assertEquals(48.8582, first.getLatitude(), 1e-6);
        assertEquals(2.2945, first.getLongitude(), 1e-6);
        assertEquals(35.0, first.getAltitude(), 1e-6);
        assertEquals(3.5f, first.getAccuracy(), 1e-6f);
        assertEquals(48.85825, fixes.get(1).getLatitude(), 1e-6);
        assertEquals(2.294700, fixes.get(2).getLongitude(), 1e-6);
        // The line-string point carries no accuracy, unlike the placemarks before it.
        assertFalse(fixes.get(2).hasAccuracy());
        // AVAILABLE has to be the very first event, ahead of any sensor request or error.
        assertEquals("status " + LocationProvider.AVAILABLE, events.get(0));
        assertTrue(events.contains("status -1"));
    }

    @Test
    public void missingKmlIsReportedAsError() throws Exception {
        NAOLocationHandle handle = new NAOLocationHandle(app, HostService.class, "emulator", locationListener, sensorsListener);
        // delete returns true only if the file exists, so this also checks that building the
        // handle left nao.kml in the storage root; removing it leaves the start nothing to replay.
        assertTrue(new File(new StoragePaths("emulator", app).getRootDir(), "nao.kml").delete());
        handle.start();
        assertTrue(await(() -> events.contains("error GENERIC_ERROR ERROR : cannot read KML file"), 2000));
        assertTrue(fixes.isEmpty());
    }

    @Test
    public void startsAndSynchronizesWithoutExternalStorage() throws Exception {
        // getApplicationContext returns the wrapper itself, so code that switches to the
        // application context still sees the null external files directory.
        Context noExternalStorage = new ContextWrapper(app) {
            @Override public File getExternalFilesDir(String type) { return null; }
            @Override public Context getApplicationContext() { return this; }
        };
        NAOLocationHandle handle = new NAOLocationHandle(noExternalStorage, HostService.class, "emulator", locationListener, sensorsListener);
        handle.synchronizeData(syncListener);
        // Synchronization still succeeds within 1 s without an external files directory.
        assertTrue(await(() -> events.contains("sync ok"), 1000));
    }

    @Test
    public void kmlWithDecimalCommasGivesTheSameCoordinates() throws Exception {
        File kml = new File(app.getCacheDir(), "commas.kml");
        // Commas serve both as decimal marks and as separators here, and the parser is expected to
        // read 2.2945, 48.8582 and 35.0 just as with dots.
        Files.write(kml.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><Point>"
                + "<coordinates>2,2945,48,8582,35,0</coordinates></Point></Placemark></kml>").getBytes(StandardCharsets.UTF_8));
        KmlParser parser = new KmlParser();
        assertTrue(parser.parseFile(kml.getPath()));
        assertEquals(1, parser.getCount());
        assertEquals(2.2945, parser.getLocation(0).getLongitude(), 1e-9);
        assertEquals(48.8582, parser.getLocation(0).getLatitude(), 1e-9);
        assertEquals(35.0, parser.getLocation(0).getAltitude(), 1e-9);
    }

    @Test
    public void engineFixesAreTurnedIntoLocations() throws Exception {
        NaoLocationClient client = new NaoLocationClient(app, HostService.class, "emulator", locationListener, sensorsListener);
        // The asserts below expect these results: 1012.5 gives accuracy 12.5 with no altitude, and
        // heading -90 gives bearing 270 while -90 is kept as heading_accuracy; 0 gives no accuracy
        // and heading 450 gives bearing 90; heading -800 gives no bearing.
        client.onNewLocation(new LocationFix(1000L, 2.5, 48.5, 12.0, 1012.5, -90, false));
        client.onNewLocation(new LocationFix(2000L, 2.5, 48.5, 12.0, 0, 450, true));
        client.onNewLocation(new LocationFix(3000L, 2.5, 48.5, 12.0, 4, -800, true));
        // The wait's result is not asserted; the gets below fail if fewer than three fixes
        // arrived.
        await(() -> fixes.size() == 3, 1000);

        Location offGraph = fixes.get(0);
        assertEquals(48.5, offGraph.getLatitude(), 1e-9);
        assertEquals(2.5, offGraph.getLongitude(), 1e-9);
        assertFalse(offGraph.hasAltitude());
        assertEquals(12.5f, offGraph.getAccuracy(), 1e-6f);
        assertEquals(270f, offGraph.getBearing(), 1e-6f);
        // Headings -90 and -800 are both negative, but their fixes are only 2 s apart (1000 and
        // 3000 ms), inside the 30 s window, so the count is one.
        assertEquals(-90f, offGraph.getExtras().getFloat("heading_accuracy"), 1e-6f);
        // A negative heading asks for a compass calibration (at most every 30 s).
        assertEquals(1, events.stream().filter("compass"::equals).count());

        Location onGraph = fixes.get(1);
        assertEquals(12.0, onGraph.getAltitude(), 1e-9);
        assertFalse(onGraph.hasAccuracy());
        assertEquals(90f, onGraph.getBearing(), 1e-6f);
        assertFalse(fixes.get(2).hasBearing());
    }

    @Test
    public void syncAndPowerModeInEmulatorMode() throws Exception {
        NAOLocationHandle handle = new NAOLocationHandle(app, HostService.class, "emulator", locationListener, sensorsListener);
        handle.synchronizeData(syncListener);
        assertTrue(await(() -> events.contains("sync ok"), 1000));

        // The handle's provider field is the client the engine keeps power modes for, so the
        // setter's effect is checked on both sides.
        NaoLocationClient client = (NaoLocationClient) providerOf(handle);
        // HIGH is the mode before any call to setPowerMode.
        assertEquals(TPOWERMODE.HIGH, handle.getPowerMode());
        handle.setPowerMode(TPOWERMODE.LOW);
        assertEquals(TPOWERMODE.LOW, handle.getPowerMode());
        assertEquals(TPOWERMODE.LOW, engine().getClientPowerMode(client));
        assertEquals("emulator", handle.getApiKey());
    }
}
