// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.agent.crash.CrashListener, which the app's .NET code implements.
package com.dynatrace.android.agent.crash;

/** Told of each crash that the agent reports. */
public interface CrashListener {
    void notifyCustomCrash(String errorName, String reason, String stacktrace, String platform);

    void notifyJavaCrash(Thread thread, Throwable throwable);
}
