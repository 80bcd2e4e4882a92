/*
 * Pairs a start timestamp with a duration that defaults to zero when omitted.
 */
package com.dynatrace.agent.events.enrichment

import kotlin.time.Duration

internal data class TimeMetrics(val startTime: Long, val duration: Duration = Duration.ZERO)
