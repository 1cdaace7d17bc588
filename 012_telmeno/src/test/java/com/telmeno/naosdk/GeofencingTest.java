/*
 * Checks which alerts reach the geofencing listener. Replaying the emulator data loads only live,
 * switched-on alerts and fires Welcome first. Region events on a client built over hand-written
 * JSON fire only the alerts whose enter or exit rule names that region and whose start time has
 * passed.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmeno.helpers.JsonHelper;
import com.telmeno.models.NaoAlert;
import com.telmeno.naosdk.api.CRegionData;
import com.telmeno.naosdk.api.external.NAOGeofencingHandle;
import com.telmeno.naosdk.managers.NaoGeofencingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest extends HostSupport {

    private static List<String> names(List<NaoAlert> list) {
        List<String> names = new ArrayList<String>();
        for (NaoAlert alert : list) names.add(alert.getName());
        return names;
    }

    @Test
    public void emulatorFiresAlertsSkippingExpiredAndSwitchedOffOnes() throws Exception {
        NAOGeofencingHandle handle = new NAOGeofencingHandle(app, HostService.class, "emulator", geofencingListener, sensorsListener);
        assertTrue(handle.start());
        // Waits up to 6 s for the first fired alert. NaoAlert.alerts holds the loaded alerts,
        // which are separate from the fired ones in alerts.
        assertTrue(await(() -> alerts.size() >= 1, 6000));
        handle.stop();

        // "Summer sale" ended in 2019 and "Switched off" is off: neither is loaded.
        assertEquals(List.of("Welcome", "Goodbye"), names(NaoAlert.alerts));
        assertEquals("Welcome", alerts.get(0).getName());
        assertEquals("Welcome to the lobby", alerts.get(0).getContent());
    }

    @Test
    public void regionEventsFireMatchingAlertsOnly() throws Exception {
        // Region 1 has a polygon and region 2 none. Alert 13's start time lies far in the future,
        // so it must never fire, while start and end times of "null" let alerts 10 to 12 fire.
        JsonHelper.loadFromJson("{\"beacons\": [],"
                + " \"regions\": [{\"id\": 1, \"name\": \"Lobby\", \"alt\": 30, \"polygon\": [[2.29, 48.85], [2.30, 48.85], [2.30, 48.86]]},"
                + "               {\"id\": 2, \"name\": \"Cafeteria\"}],"
                + " \"alerts\": ["
                + "  {\"id\": 10, \"name\": \"In lobby\", \"content\": \"c\", \"is_on\": true, \"start_time\": \"null\", \"end_time\": \"null\","
                + "   \"alert_rules\": [{\"type\": \"EnterRule\", \"region_id\": \"1\", \"params\": \"\"}]},"
                + "  {\"id\": 11, \"name\": \"Left lobby\", \"content\": \"c\", \"is_on\": true, \"start_time\": \"null\", \"end_time\": \"null\","
                + "   \"alert_rules\": [{\"type\": \"ExitRule\", \"region_id\": \"1\", \"params\": \"\"}]},"
                + "  {\"id\": 12, \"name\": \"Cafeteria\", \"content\": \"c\", \"is_on\": true, \"start_time\": \"null\", \"end_time\": \"null\","
                + "   \"alert_rules\": [{\"type\": \"EnterRule\", \"region_id\": \"2\", \"params\": \"\"}]},"
                + "  {\"id\": 13, \"name\": \"Not yet\", \"content\": \"c\", \"is_on\": true, \"start_time\": \"29990101000000\", \"end_time\": \"null\","
                + "   \"alert_rules\": [{\"type\": \"EnterRule\", \"region_id\": \"1\", \"params\": \"\"}]}],"
                + " \"micro_params\": {\"micro_android_params\": [{\"key\": \"BG_STOP_TIME\", \"val\": \"90\"}]}}");
        // The client is built directly, so region events can be fed straight to it without going
        // through a handle.
        NaoGeofencingClient client = new NaoGeofencingClient(app, HostService.class, "emulator", geofencingListener, sensorsListener);

        client.onEnterRegion(new CRegionData(1));
        // A fixed 100 ms pause for alert delivery; the condition is never true.
        await(() -> false, 100);
        // The analytics alerts of the lobby polygon ("Lobby_Enter") and the site alerts stay silent.
        assertEquals(List.of("In lobby"), names(alerts));

        client.onExitRegion(new CRegionData(1));
        client.onEnterRegion(new CRegionData(2));
        client.onEnterRegion(new CRegionData(1));
        await(() -> false, 100);
        // Exit fires the exit rule and region 2 fires its own alert. Re-entering region 1 fires In
        // lobby again, so a repeated entry is not suppressed, and Not yet never appears.
        assertEquals(List.of("In lobby", "Left lobby", "Cafeteria", "In lobby"), names(alerts));
    }
}
