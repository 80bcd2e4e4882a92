// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.lifecycle.activitytracking.ActiveActivityListener, which the app's .NET code implements.
package com.dynatrace.android.lifecycle.activitytracking;

/** Told when another activity becomes the active one. */
public interface ActiveActivityListener {
    void onActiveActivityChanged(String activityName);
}
