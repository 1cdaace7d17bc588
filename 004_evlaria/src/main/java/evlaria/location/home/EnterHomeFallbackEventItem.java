/*
 * Holds one pending enter-home fallback: the home it concerns, the Timer that drives it, when it
 * was triggered, and the source that raised it. Home, timer and source are fixed at construction,
 * but triggeredTs is a public non-final field and can change afterwards.
 */
package evlaria.location.home;

import androidx.annotation.NonNull;

import evlaria.models.Home;

import java.util.Timer;

public class EnterHomeFallbackEventItem {
    @NonNull
    public final Home home;
    @NonNull
    public final Timer timer;
    public long triggeredTs;
    @NonNull
    public final String source;


    public EnterHomeFallbackEventItem(@NonNull Timer timer, @NonNull Home home, long triggeredTs, @NonNull String source) {
        this.timer = timer;
        this.home = home;
        this.triggeredTs = triggeredTs;
        this.source = source;
    }

    @NonNull
    public Timer getTimer() {
        return timer;
    }

    @NonNull
    public Home getHome() {
        return home;
    }

    public long getTriggeredTs() {
        return triggeredTs;
    }

    @NonNull
    public String getSource() {
        return source;
    }
}
