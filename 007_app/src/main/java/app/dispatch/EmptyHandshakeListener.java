/*
 * Provides a TLS handshake listener that ignores the completion event; SocketConnection registers
 * it before starting each handshake.
 */
package app.dispatch;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public final class EmptyHandshakeListener implements HandshakeCompletedListener {
    @Override // javax.net.ssl.HandshakeCompletedListener
    public final void handshakeCompleted(HandshakeCompletedEvent event) {
    }
}
