/*
 * Receives app startup phases; as a fun interface, a lambda can implement it.
 */
package com.dynatrace.agent.lifecycle

import com.dynatrace.agent.lifecycle.model.AppStartupPhase

internal fun interface AppStartupManager {
    fun onStartupPhase(phase: AppStartupPhase)
}
