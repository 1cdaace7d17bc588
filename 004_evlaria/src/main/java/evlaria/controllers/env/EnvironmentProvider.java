package evlaria.controllers.env;

import androidx.annotation.NonNull;

import evlaria.account.EndPointConfigProvider;
import evlaria.account.EnvironmentStore;

/**
 * Gives access to both the dynamic environment store and the static endpoint configuration.
 */
public interface EnvironmentProvider {

  /**
   * Getter for the store that holds the dynamically updated info regarding the environment.
   * @return the store that holds the dynamically updated info regarding the environment.
   */
  @NonNull
  EnvironmentStore getEnvironmentStore();

  /**
   * Getter of an object that provides the static requests configuration
   * such as static URLs for different regions.
   * @return an object that provides the static requests configuration such as static URLs for
   * different regions.
   */
  @NonNull
  EndPointConfigProvider getEndPointConfigProvider();
}
