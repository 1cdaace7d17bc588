package app.core;

import evlaria.NetworkStateProvider;
import evlaria.ShiftActions;
import evlaria.account.LoginStateProvider;
import evlaria.providers.ConfigProvider;
import evlaria.providers.LocalUserProvider;
import evlaria.providers.LocationProvider;

/**
 * Combines the shift, login, config, network, location and local user providers.
 */
public interface SdkProviders extends ShiftActions, LoginStateProvider,
        ConfigProvider, NetworkStateProvider, LocationProvider,
        LocalUserProvider {

}
