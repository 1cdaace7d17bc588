/*
 * Status listener passed when leaving a video room. Its success callback does nothing.
 */
package app.signaling;

import com.milatro.listener.StatusListener;

public final class RoomLeaveListener extends StatusListener {
    @Override
    public final void onSuccess() {
    }
}
