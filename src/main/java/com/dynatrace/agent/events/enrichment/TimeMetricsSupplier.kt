/*
 * Supplies a TimeMetrics value's start time and duration as enrichment attributes.
 */
package com.dynatrace.agent.events.enrichment

internal class TimeMetricsSupplier(val metrics: TimeMetrics) : AttributeSupplier {
    override fun supply(): List<EnrichmentAttribute> = buildList {
        addAttribute("start_time", metrics.startTime)
        // Duration is sent as a whole number of milliseconds.
        addAttribute("duration", metrics.duration.inWholeMilliseconds)
    }
}
