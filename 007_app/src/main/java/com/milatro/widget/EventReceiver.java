/*
 * Callback that receives the Intent payload of a delivered event.
 */
package com.milatro.widget;

import android.content.Intent;

public interface EventReceiver {
    void onReceive(Intent data);
}
