/*
 * Records EDI transmissions with the B2B provider held by the owning module.
 * trackInboundTransmission builds a transmission from the event's original filename, raw payload
 * and parsed content, and trackTransmission wraps the Mule event and any session stored in the
 * flow variable into a provider context before writing it. BaseEdiModule.loadB2BProvider creates
 * this object with the provider's transmission factory.
 */
package _org.mule.modules.edi.base._1._2._2.lib;

import com.garletia.api.b2b.B2BProvider;
import com.garletia.api.b2b.B2BProviderException;
import com.garletia.api.b2b.Direction;
import com.garletia.api.b2b.factory.Factory;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.api.b2b.transmission.TransmissionContext;
import com.garletia.api.b2b.transmission.TransmissionSession;
import com.garletia.api.b2b.transmission.TransmissionType;

import java.util.Map;

import org.mule.api.MuleEvent;

/**
 * Centralize the transmission tracking capabilities of the module.
 */
public class TransmissionSupport {

    /**
     * Flow variable read by trackTransmission to link each write to an existing transmission
     * session.
     */
    public static final String B2B_TRANSMISSION_SESSION_FLOW_VARIABLE_KEY = "b2bTransmissionSession";

    private final BaseEdiModule baseModule;
    private Factory<Transmission> transmissionFactory;

    /**
     * Internal constructor
     */
    TransmissionSupport(BaseEdiModule module, Factory factory) {
        baseModule = module;
        transmissionFactory = factory;
    }

    public Transmission newTransmission() {
        return transmissionFactory.create();
    }

    public TransmissionSession trackInboundTransmission(MuleEvent muleEvent, byte[] payload,
                                                        Map<String, Object> parsedContent, TransmissionType transmissionType) throws B2BProviderException {

        Transmission transmission = transmissionFactory.create();
        // The filename is stored only when the inbound property is present, while content and edi
        // are set on every transmission.
        String filename = (String) muleEvent.getMessage().getInboundProperty("originalFilename");
        if(filename != null) {
            transmission.put("filename", filename);
        }
        transmission.put("content", payload);

        transmission.put("edi", parsedContent);
        // Reads the module's b2bProvider field, so loadB2BProvider must have completed before this
        // is called.
        return trackTransmission(baseModule.b2bProvider, muleEvent, Direction.INBOUND, transmission, transmissionType);
    }

    public TransmissionSession trackTransmission(B2BProvider b2bProvider, MuleEvent muleEvent, Direction direction,
                                                 Transmission transmission, TransmissionType transmissionType)  throws B2BProviderException {
        // The session is null when the flow variable is unset and is passed to the context as is.
        TransmissionSession transmissionSession = (TransmissionSession) muleEvent.getMessage().getInvocationProperty(B2B_TRANSMISSION_SESSION_FLOW_VARIABLE_KEY);
        // A fresh context is created from the provider's factory on each call, so contexts are
        // never shared between writes.
        Factory<TransmissionContext> transmissionContextFactory = b2bProvider.getFactoryResolver().getFactory(TransmissionContext.class);
        TransmissionContext transmissionContext = transmissionContextFactory.create();
        transmissionContext.setMuleEvent(muleEvent);
        transmissionContext.setTransmissionSession(transmissionSession);
        return b2bProvider.writeTransmission(direction, transmission, transmissionContext, transmissionType);
    }
}
