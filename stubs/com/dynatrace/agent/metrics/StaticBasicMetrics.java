// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.metrics.StaticBasicMetrics, the metrics that stay the same while the app runs.
package com.dynatrace.agent.metrics;

/** Device, OS and app metrics that do not change while the app runs. */
public interface StaticBasicMetrics {
    AppVersion getAppVersion();

    String getBundle();

    boolean getDeviceIsRooted();

    String getDeviceManufacturer();

    String getDeviceModelIdentifier();

    String getOsName();

    String getOsVersion();
}
