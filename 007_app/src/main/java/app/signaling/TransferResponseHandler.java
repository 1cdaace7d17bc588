package app.signaling;

import app.socket.SocketEvent;
import com.milatro.MilatroClient;

/**
 * Hands a generic status reply off to the client executor.
 */
public final class TransferResponseHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new StatusResponseTask(event));
    }
}
