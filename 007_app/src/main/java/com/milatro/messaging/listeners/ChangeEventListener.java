package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Told of every conversation or message that is inserted, updated or deleted.
 */
public interface ChangeEventListener {
    void onChangeEvent(MilatroChange change);
}
