package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class CustomMessageHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        // Delivery to the connection listener happens on the client's executor.
        client.executor.execute(new CustomMessageTask(event, client));
    }
}
