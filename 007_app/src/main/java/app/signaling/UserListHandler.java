/*
 * Passes a user-list reply event to a new UserListTask and submits that task to the client's
 * executor.
 */
package app.signaling;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;

public final class UserListHandler extends RequestHandler {

    @Override
    public void handle(MilatroClient client, SocketEvent event) {
        client.executor.execute(new UserListTask(event, client));
    }
}
