/*
 * Declares activity start, stop and pause callbacks keyed by an integer hash, plus a readable
 * visibility status; toIdHash derives that hash from an Activity.
 */
package com.dynatrace.agent.lifecycle

import android.app.Activity
import com.dynatrace.agent.lifecycle.model.VisibilityStatus

internal interface VisibilityManager {
    val visibilityStatus: VisibilityStatus

    fun onActivityStarted(activityHash: Int)

    fun onActivityStopped(
        activityHash: Int,
        changingConfigurations: Boolean,
    )

    fun onActivityPaused(activityHash: Int)
}

/**
 * Uses identity rather than any overridden hashCode, so each Activity instance gets its own key,
 * though distinct instances can still collide.
 */
internal fun Activity.toIdHash() = System.identityHashCode(this)
