/*
 * Turns each team object of a JSON array into a Home, in array order, skipping entries that are
 * not objects.
 */
package evlaria.models.configuration

import evlaria.models.BeaconConfig
import evlaria.models.Home
import evlaria.models.HomeWifiDetectionConfig
import evlaria.util.PolygonUtils
import org.json.JSONArray

/**
 * The driver's teams; each team's base is one of the driver's homes.
 */
class TeamsConfig(json: JSONArray?) {
    /**
     * A team without coordinates sits at 0,0, and a missing beacon configuration gets the default
     * BeaconConfig.
     */
    val homes: List<Home> = (0 until (json?.length() ?: 0)).mapNotNull { json!!.optJSONObject(it) }.map { team ->
        Home(
            team.optLong("id"),
            team.optDouble("lat", 0.0),
            team.optDouble("lng", 0.0),
            PolygonUtils.generatePolygonList(team.optJSONArray("home_area")),
            team.optJSONObject("beacon_config")?.let { BeaconConfig(it) } ?: BeaconConfig(),
            HomeWifiDetectionConfig(team.optJSONObject("wifi_detection_config"))
        )
    }
}
