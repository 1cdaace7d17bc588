// Stand-in for the B2B provider (partner manager) API, not served: the Mule event and session a transmission belongs to.
package com.garletia.api.b2b.transmission;

import org.mule.api.MuleEvent;

public interface TransmissionContext {
  void setMuleEvent(MuleEvent event);

  void setTransmissionSession(TransmissionSession session);
}
