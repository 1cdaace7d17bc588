/*
 * Exercises SessionStore's persistence under Robolectric. Readings are saved singly and in bulk,
 * and repeats within the same minute are dropped. Records not yet uploaded are listed and then
 * marked uploaded. Auth info is stored with an expiry that isAuthorized checks.
 */
package com.dortano.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.dortano.d.AppKeys;
import com.dortano.d.DeviceState;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.ErrorReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    @Before
    public void setUp() {
        // Nothing listens on port 1: the uploads that saving starts fail at once.
        System.setProperty("dortano.cloud.url", "http://127.0.0.1:1");
        AppKeys.authMode = 0;
        ErrorReporter.setHandler(new Handler(Looper.getMainLooper()));
        SessionStore.init(RuntimeEnvironment.getApplication());
        // Records take this device's address, as the getMacAddress assertion shows.
        DeviceState.updateState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5C:F8:21:00:00:01"), -10, true);
    }

    private static BloodSugarData reading(float value, Date time) {
        BloodSugarData data = new BloodSugarData();
        data.setBloodSugarValue(value);
        data.setCreatTime(time);
        // The "1" set here is not what gets stored: save with false stores "-1", and saveAll with
        // true stores "1".
        data.setIsHistory("1");
        return data;
    }

    @Test
    public void readingsAreSavedListedAsNotUploadedAndMarkedUploaded() {
        // The 42 seconds of t are kept in the stored record, as the getCreatTime assertion shows.
        Date t = new Date(124, 4, 17, 8, 15, 42);
        SessionStore.save(reading(6.5f, t), false, null);
        SessionStore.save(reading(6.5f, t), false, null); // same meter and time: a repeat
        // The first is in the minute of the saved one, the second is new.
        SessionStore.saveAll(new ArrayList<>(Arrays.asList(reading(6.5f, new Date(124, 4, 17, 8, 15, 10)),
                reading(7.25f, new Date(124, 4, 18, 9, 0, 0)))), true, null);

        ArrayList<GlucoseRecord> pending = SessionStore.getUnuploaded();
        // Four saves leave two records. Both the exact repeat and the reading 32 seconds earlier,
        // in the same minute as the saved one, are dropped.
        assertEquals(2, pending.size());
        assertEquals("6.5", pending.get(0).getBloodSugar());
        assertEquals("-1", pending.get(0).getHistory());
        assertEquals(t, pending.get(0).getCreatTime());
        assertEquals("7.25", pending.get(1).getBloodSugar());
        assertEquals("1", pending.get(1).getHistory());
        assertEquals("5C:F8:21:00:00:01", pending.get(1).getMacAddress());

        SessionStore.markUploaded(new ArrayList<>(pending.subList(0, 1)));
        assertEquals(1, SessionStore.getUnuploaded().size());
        // A new BloodSugarData with the same value and time also marks the stored record, so
        // records are matched by their content, not by identity.
        SessionStore.markUploaded(new ArrayList<>(Arrays.asList(reading(7.25f, new Date(124, 4, 18, 9, 0, 0)))));
        assertTrue(SessionStore.getUnuploaded().isEmpty());
    }

    @Test
    public void authInfoIsSavedAndReadBackAndItsExpiryHonoured() {
        assertNull(SessionStore.getAuthInfo());
        assertFalse(SessionStore.isAuthorized());

        AuthInfo info = new AuthInfo();
        info.setMacAddress("5C:F8:21:00:00:01");
        info.setAccessToken("token-1");
        info.setSessionKey("key-1");
        // The expiry is in epoch seconds, here 60 seconds before now.
        info.setAccessTokenExpire(String.valueOf(System.currentTimeMillis() / 1000 - 60));
        SessionStore.saveAuthInfo(info);

        // getAuthInfo returns the access token first, then the session key.
        assertArrayEquals(new String[] {"token-1", "key-1"}, SessionStore.getAuthInfo());
        // Expired a minute ago.
        assertFalse(SessionStore.isAuthorized());
    }
}
