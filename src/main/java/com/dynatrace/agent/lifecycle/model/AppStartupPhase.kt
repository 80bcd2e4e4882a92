/*
 * Lists startup phases, each with a key built by prefixing PLATFORM, so ACTIVITY_START gives
 * "android.app.start.activity.onStart".
 */
package com.dynatrace.agent.lifecycle.model

private const val PLATFORM = "android"

internal enum class AppStartupPhase(
    val key: String,
) {
    APPLICATION_CREATE("$PLATFORM.app.start.application.create"),
    APPLICATION_ON_CREATE("$PLATFORM.app.start.application.oncreate"),
    CONTENT_PROVIDER_ON_CREATE("$PLATFORM.app.start.contentprovider.oncreate"),
    ACTIVITY_CREATE("$PLATFORM.app.start.activity.onCreate"),
    ACTIVITY_START("$PLATFORM.app.start.activity.onStart"),
    ACTIVITY_RESUMED("$PLATFORM.app.start.activity.onResumed"),
}
