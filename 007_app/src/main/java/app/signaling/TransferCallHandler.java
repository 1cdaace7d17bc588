/*
 * Handles the reply to a call transfer request on the client's executor. The StatusListener comes
 * from SdkState.statusListeners by requestId, and the handler returns early when none is
 * registered. An r of 0 calls onSuccess; any other r calls onError with a text chosen by code. The
 * listener is then removed from the map.
 */
package app.signaling;

import app.socket.SocketEvent;
import app.state.SdkState;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Completes a pending request by requestId and turns a non-zero result into a MilatroError.
 */
public final class TransferCallHandler extends RequestHandler {

    @Override
    public void handle(final MilatroClient client, SocketEvent response) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                response.parse();
                try {
                    Integer r = response.data != null ? response.data.getInt("r") : null;
                    Integer requestId = response.data != null ? response.data.getInt("requestId") : null;
                    StatusListener statusListener = SdkState.statusListeners.get(requestId);
                    // With no listener there is nothing to complete or remove, so the reply is
                    // ignored.
                    if (statusListener == null) {
                        return;
                    }
                    // For example, r = 3 produces MilatroError(3, "User not in call.").
                    if (r == 0) {
                        statusListener.onSuccess();
                    } else {
                        // Codes outside 1 to 6 keep "Unknown error." The numeric r still reaches
                        // MilatroError unchanged.
                        String errorMessage = "Unknown error.";
                        switch (r) {
                            case 1:
                                errorMessage = "Call not found.";
                                break;
                            case 2:
                                errorMessage = "User is null.";
                                break;
                            case 3:
                                errorMessage = "User not in call.";
                                break;
                            case 4:
                                errorMessage = "Json error";
                                break;
                            case 5:
                                errorMessage = "User id is null";
                                break;
                            case 6:
                                errorMessage = "This is not a call.";
                                break;
                        }
                        statusListener.onError(new MilatroError(r, errorMessage));
                    }
                    // The listener is removed after its callback, so a second reply with the same
                    // requestId finds none and returns early.
                    SdkState.statusListeners.remove(requestId);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
