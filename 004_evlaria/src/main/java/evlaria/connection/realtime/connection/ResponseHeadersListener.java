/*
 * Reads the headers of each transport response and stores any set-cookie values on the shared
 * manager. Those values are sent back on later requests by RequestHeadersListener, until
 * clearSocket drops them.
 */
package evlaria.connection.realtime.connection;

import evlaria.logging.BringgLog;

import io.socket.emitter.Emitter;

import java.util.List;
import java.util.Map;

public class ResponseHeadersListener implements Emitter.Listener {

    public final TransportListener transportListener;

    public ResponseHeadersListener(TransportListener transportListener) {
        this.transportListener = transportListener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void call(Object... args) {
        if (args != null && args.length > 0) {
            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
            if (headers != null) {
                // The key is looked up only in lower case.
                if (headers.containsKey("set-cookie")) {
                    List<String> cookies = headers.get("set-cookie");
                    if (cookies != null) {
                        // The new list replaces the old one as a whole, so cookies from earlier
                        // responses are not kept.
                        transportListener.manager.cookies = cookies;
                    }
                }
            } else {
                BringgLog.debug(SocketConnectionManager.class.getSimpleName(), "Failed parse headers, headers are null");
            }
        } else {
            BringgLog.debug(SocketConnectionManager.class.getSimpleName(), "Failed parse headers, no headers to parse");
        }
    }
}
