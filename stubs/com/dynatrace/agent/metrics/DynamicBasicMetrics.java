// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.metrics.DynamicBasicMetrics, the metrics that change while the app runs.
package com.dynatrace.agent.metrics;

import android.location.Location;

/** Device metrics read afresh for each event. */
public interface DynamicBasicMetrics {
    int getDeviceBatteryLevel();

    /** One of the {@code Configuration.ORIENTATION_*} values. */
    int getDeviceOrientation();

    int getDeviceScreenHeight();

    int getDeviceScreenWidth();

    Location getGeoLocation();
}
