/*
 * Receives the manager's transport events and records each new transport on the manager. It then
 * tells the callback, which may rewrite the url and reconnect. Finally it attaches header
 * listeners to the transport, so that cookies and custom headers go out with each request and
 * set-cookie values are read from each response.
 */
package evlaria.connection.realtime.connection;

import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

public class TransportListener implements Emitter.Listener {
    public final SocketConnectionManager manager;
    public final IOCallback callback;

    public TransportListener(SocketConnectionManager manager, IOCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        // The first argument is taken to be the new Transport.
        final Transport transport = (Transport) args[0];
        manager.transport = transport;
        callback.onTransport(transport);
        // The header listeners are attached after onTransport returns, and to this transport only;
        // the next transport gets its own set.
        manager.transport
                .on(Transport.EVENT_REQUEST_HEADERS, new RequestHeadersListener(this))
                .on(Transport.EVENT_RESPONSE_HEADERS, new ResponseHeadersListener(this));
    }

}
