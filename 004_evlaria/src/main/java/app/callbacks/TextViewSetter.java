/*
 * Runnable that sets the given text on the view; the view must be a TextView or a subclass, or run
 * throws ClassCastException.
 */
package app.callbacks;

import android.view.View;
import android.widget.TextView;

public final class TextViewSetter implements Runnable {
    public final View view;
    public final String text;

    public TextViewSetter(View view, String text) {
        this.view = view;
        this.text = text;
    }

    @Override
    public final void run() {
        ((TextView) this.view).setText(this.text);
    }
}
