// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.lifecycle.activitytracking.metrics.ScreenMetrics, the metrics that ScreenMetricsListener is told about.
package com.dynatrace.android.lifecycle.activitytracking.metrics;

/** The screen metrics of an activity. */
public class ScreenMetrics {
}
