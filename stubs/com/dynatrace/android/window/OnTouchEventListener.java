// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.window.OnTouchEventListener, which the app's .NET code implements.
package com.dynatrace.android.window;

import android.view.MotionEvent;

/** Told of each touch event of a monitored window. */
public interface OnTouchEventListener {
    void onTouchEvent(MotionEvent event);
}
