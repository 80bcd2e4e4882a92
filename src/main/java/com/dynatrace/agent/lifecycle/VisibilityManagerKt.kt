@file:JvmName("VisibilityManagerKt")

package com.dynatrace.agent.lifecycle

import android.app.Activity

internal fun Activity.toIdHash() = System.identityHashCode(this)
