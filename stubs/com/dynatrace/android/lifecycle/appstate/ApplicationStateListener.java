// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.lifecycle.appstate.ApplicationStateListener, which the app's .NET code implements.
package com.dynatrace.android.lifecycle.appstate;

/** Told when the application goes to the background or comes back. */
public interface ApplicationStateListener {
    void onBackground();

    void onForeground();
}
