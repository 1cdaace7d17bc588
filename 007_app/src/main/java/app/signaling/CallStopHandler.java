/*
 * Handles the server's reply to a call-stop request: the work is queued on the client's executor,
 * where the event is parsed and its response code and call id are read. Any JSON error is printed
 * rather than passed on.
 */
package app.signaling;

import com.milatro.MilatroClient;

import org.json.JSONException;

import app.socket.SocketEvent;

public final class CallStopHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient milatroClient, final SocketEvent socketEvent) {
        milatroClient.executor.execute(new Runnable() {
            @Override
            public final void run() {
                socketEvent.parse();

                try {
                    // The response is only parsed; its values are not used further.
                    Integer responseCode = socketEvent.data != null ? socketEvent.data.getInt("r") : null;
                    // A missing "r" or "callId" key makes getInt or getString throw, which lands
                    // in the catch below; a null data object leaves both values null.
                    String callId = socketEvent.data != null ? socketEvent.data.getString("callId") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
