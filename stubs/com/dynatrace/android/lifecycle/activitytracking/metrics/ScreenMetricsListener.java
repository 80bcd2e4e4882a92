// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.lifecycle.activitytracking.metrics.ScreenMetricsListener, which the app's .NET code implements.
package com.dynatrace.android.lifecycle.activitytracking.metrics;

/** Told of the screen metrics of each activity. */
public interface ScreenMetricsListener {
    void onScreenMetrics(ScreenMetrics screenMetrics);
}
