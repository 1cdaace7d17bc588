// Stand-in for the B2B provider (partner manager) API, not served: the provider a connector looks up in the Mule registry.
package com.garletia.api.b2b;

import com.garletia.api.b2b.config.Config;
import com.garletia.api.b2b.config.ConfigType;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.factory.FactoryResolver;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.api.b2b.transmission.TransmissionContext;
import com.garletia.api.b2b.transmission.TransmissionSession;
import com.garletia.api.b2b.transmission.TransmissionType;

/**
 * Partner settings and transmission tracking for B2B connectors.
 */
public interface B2BProvider {

  FactoryResolver getFactoryResolver();

  /** The settings for the partners and message the query names, or null if there are none. */
  Config getConfig(ConfigType type, Direction direction, QueryObject query) throws B2BProviderException;

  /** A tracked transmission the query matches, or null. */
  Object readTransmission(Direction direction, TransmissionType type, QueryObject query) throws B2BProviderException;

  TransmissionSession writeTransmission(Direction direction, Transmission transmission, TransmissionContext context,
      TransmissionType type) throws B2BProviderException;
}
