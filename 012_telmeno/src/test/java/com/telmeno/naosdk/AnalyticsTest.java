/*
 * Robolectric tests of the analytics handle under the emulator key. With its emulation file in
 * place, starting loads the config and raises no error; with the file deleted, start reports a
 * generic error through the error listener.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmeno.helpers.StoragePaths;
import com.telmeno.models.AppConfig;
import com.telmeno.naosdk.api.external.NAOAnalyticsHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends HostSupport {

    private NAOAnalyticsHandle handle() {
        return new NAOAnalyticsHandle(app, HostService.class, "emulator",
                (code, message) -> events.add("error " + code + " " + message), sensorsListener);
    }

    @Test
    public void emulatorReplaysAnalyticsFile() throws Exception {
        NAOAnalyticsHandle handle = handle();
        assertTrue(new File(new StoragePaths("emulator", app).getRootDir(), "analytics_emulator.txt").exists());
        assertTrue(handle.start());
        assertEquals(60, AppConfig.getInstance().getInt("ANALYTICS_UPLOAD_PERIOD"));
        assertEquals(1, AppConfig.getInstance().getInt("USERID_PERIOD"));
        // Waits up to 3.5 s for any event. The wait normally times out, and the assertion after
        // stop then checks that nothing, not even an error, arrived.
        await(() -> !events.isEmpty(), 3500);
        handle.stop();
        assertTrue(events.toString(), events.isEmpty());
    }

    @Test
    public void missingAnalyticsFileIsReportedAsError() throws Exception {
        NAOAnalyticsHandle handle = handle();
        // Asserting the delete also proves the file was in place before start, so the error below
        // can only come from the missing file.
        assertTrue(new File(new StoragePaths("emulator", app).getRootDir(), "analytics_emulator.txt").delete());
        handle.start();
        assertTrue(await(() -> events.contains("error GENERIC_ERROR ERROR : cannot read emulation file"), 1000));
    }
}
