// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.window.OnKeyEventListener, which the app's .NET code implements.
package com.dynatrace.android.window;

import android.view.KeyEvent;

/** Told of each key event of a monitored window. */
public interface OnKeyEventListener {
    void onKeyEvent(KeyEvent event);
}
