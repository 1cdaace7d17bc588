/*
 * Contract for registering receivers by event name and dispatching Intent data.
 */
package com.milatro.widget;

import android.content.Intent;

public interface EventSubject {

    void registerEvent(EventReceiver receiver, String event);

    void unregisterEvent(String event);

    void sendEvent(String event, Intent data);
    
}
