/*
 * Single-method source of the parking detector configuration.
 */
package evlaria.configuration;

import evlaria.models.configuration.interfaces.ParkingDetectorConfiguration;

public interface ParkingDetectorConfigProvider {
    ParkingDetectorConfiguration getParkingDetectorConfiguration();
}
