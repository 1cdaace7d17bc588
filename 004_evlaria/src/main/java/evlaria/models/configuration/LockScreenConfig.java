/*
 * Reads whether the lock screen shows while driving and how long it stays unlocked, once from a
 * JSON object; a null object gives off and 60 seconds.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether the lock screen shows while driving, and for how long it stays unlocked.
 */
public class LockScreenConfig {
    private final boolean displayLockScreenWhileDriving;
    private final int timeToRemainUnlockedInSeconds;

    public LockScreenConfig() {
        this(null);
    }

    public LockScreenConfig(@Nullable JSONObject json) {
        displayLockScreenWhileDriving = json != null ? json.optBoolean("display_lock_screen_while_driving", false) : false;
        // 60 is the fallback for a null object and for a missing or non-numeric key; an explicit 0
        // or a negative value is kept as sent.
        timeToRemainUnlockedInSeconds = json != null ? json.optInt("time_to_remain_unlocked_in_seconds", 60) : 60;
    }

    public boolean getDisplayLockScreenWhileDriving() {
        return displayLockScreenWhileDriving;
    }

    public int getTimeToRemainUnlockedInSeconds() {
        return timeToRemainUnlockedInSeconds;
    }

}
