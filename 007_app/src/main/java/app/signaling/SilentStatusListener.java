/*
 * StatusListener whose success callback does nothing, for requests whose outcome needs no action.
 */
package app.signaling;

import com.milatro.listener.StatusListener;

public final class SilentStatusListener extends StatusListener {
    @Override
    public final void onSuccess() {
    }
}
