// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.metrics.AppVersion, the app version in the static metrics.
package com.dynatrace.agent.metrics;

/** The version of the monitored app. */
public interface AppVersion {
    /** The internal build number. */
    long getVersionCode();

    /** The user-facing version. */
    String getVersionName();
}
