/*
 * Exposes the homes list, merchant, a per-task permission check, switches for automatic check-in,
 * checkout and charger monitoring, and the smart-alert and location-frequency settings.
 */
package evlaria.models;

import androidx.annotation.NonNull;

import evlaria.models.configuration.LocationFrequencyConfig;

import java.util.List;

public interface BringgConfiguration
{
    @NonNull
    List<Home> getHomeList();
    Merchant getMerchant();
    boolean isAllowed(@NonNull Task task);

    boolean shouldAutoCheckIn();
    boolean shouldReportSmartAlertSteps();
    boolean shouldAutoCheckout();

    boolean allowActivityBasedAutoCheckout();

    boolean allowActivityBasedAutoCheckin();
    boolean useChargerStateMonitoring();

    SmartAlertConfig getSmartAlertConfig();
    @NonNull
    LocationFrequencyConfig getLocationFrequencyConfig();
}
