/*
 * Parses the merchant configuration JSON into Configuration, with APP supplying the default text
 * labels the models need. The first test reads merchant, feature flags, cluster mode, check-in
 * radius, breaks, homes and cancel reasons from CONFIG_JSON. The second test passes null and
 * expects defaults. CONFIG_JSON and APP are public, and ParkingDetectorTest builds its
 * configuration from them as well.
 */
package evlaria.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import evlaria.models.configuration.Configuration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The merchant configuration the server sends, read into the configuration models.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationJsonTest {

    /**
     * Fixed labels for the three text defaults that Configuration asks of its AppConfiguration.
     */
    public static final AppConfiguration APP = new AppConfiguration() {
        @Override
        public String getDefaultFormTitle() {
            return "Form";
        }

        @Override
        public String getDefaultFormButtonLabel() {
            return "Send";
        }

        @Override
        public String getTaskCancelOtherTitle() {
            return "Other";
        }
    };

    /**
     * One home team, id 41, and two cancel reasons are given; feature_flags holds only two flags,
     * so any other flag is left to its default.
     */
    public static final String CONFIG_JSON = "{"
            + "\"merchant\":{\"id\":3,\"name\":\"Blooms\",\"beta\":false,\"phone\":\"+972500000000\",\"lat\":32.08,\"lng\":34.78},"
            + "\"feature_flags\":{\"parking_detector\":true,\"home_map\":true},"
            + "\"cluster_mode\":{\"type\":3,\"radius\":250},"
            + "\"check_in_geofence_radius\":120,"
            + "\"breaks_configuration\":{\"enabled\":true},"
            + "\"teams\":[{\"id\":41,\"lat\":32.0,\"lng\":34.7}],"
            + "\"task\":{\"cancel_task\":{\"enabled\":true,\"reasons\":["
            + "{\"id\":1,\"text\":\"Customer not home\"},{\"id\":2,\"text\":\"Wrong address\"}]}}"
            + "}";

    @Test
    public void readsTheConfigurationModels() throws Exception {
        Configuration configuration = new Configuration(new JSONObject(CONFIG_JSON), APP);

        assertEquals("Blooms", configuration.getMerchant().getName());
        assertTrue(configuration.getFeatureFlags().isParkingDetectorEnabled());
        assertTrue(configuration.getFeatureFlags().isHomeMapEnabled());
        // No key for this flag is present in feature_flags, so it reads as false.
        assertFalse(configuration.getFeatureFlags().reportWifiNetworks());
        // The presence of the cluster_mode object here makes isClusterMode true, whereas the null
        // configuration gives false.
        assertTrue(configuration.isClusterMode());
        assertEquals(120, configuration.getCheckInGeofenceRadius());
        assertTrue(configuration.getBreakConfig().enabled);
        assertEquals(1, configuration.getHomeList().size());
        assertEquals(41, configuration.getHomeList().get(0).getId());
        // containsAll checks only that both texts are there; the order and any extra reasons are
        // not checked.
        assertTrue(configuration.getDefaultTaskCancelReasons().containsAll(Arrays.asList("Customer not home", "Wrong address")));
    }

    @Test
    public void missingConfigurationFallsBackToDefaults() {
        // A null JSON does not throw; each getter below returns a default.
        Configuration configuration = new Configuration(null, APP);

        assertFalse(configuration.isClusterMode());
        assertFalse(configuration.getBreakConfig().enabled);
        assertFalse(configuration.getFeatureFlags().isParkingDetectorEnabled());
        assertTrue(configuration.getHomeList().isEmpty());
    }
}
