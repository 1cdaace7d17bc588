/*
 * Adds session cookies and fixed custom headers to each outgoing transport request. The transport
 * hands over its mutable header map, which is changed in place. The cookies are the ones
 * ResponseHeadersListener last stored on the manager, and the custom headers are the ones the
 * manager was built with.
 */
package evlaria.connection.realtime.connection;

import evlaria.logging.BringgLog;

import io.socket.emitter.Emitter;

import java.util.List;
import java.util.Map;

public class RequestHeadersListener implements Emitter.Listener {

    public final TransportListener transportListener;

    public RequestHeadersListener(TransportListener transportListener) {
        this.transportListener = transportListener;
    }

    @Override
    public void call(Object... args) {
        if (args != null && args.length > 0 && args[0] instanceof Map) {
            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
            List<String> cookies = transportListener.manager.cookies;
            if (cookies != null) {
                // Replaces any Cookie header the transport set with the full list of stored
                // cookies.
                headers.put("Cookie", cookies);
            }
            // Custom headers go in last, so one named Cookie would override the stored cookies.
            headers.putAll(transportListener.manager.customHeaders);
        } else {
            BringgLog.debug(SocketConnectionManager.class.getSimpleName(), "Failed set headers, no headers to set");
        }
    }
}
