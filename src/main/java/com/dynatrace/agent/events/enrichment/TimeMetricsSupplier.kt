package com.dynatrace.agent.events.enrichment

internal class TimeMetricsSupplier(val metrics: TimeMetrics) : AttributeSupplier {
    override fun supply(): List<EnrichmentAttribute> = buildList {
        addAttribute(this, "start_time", metrics.startTime)
        addAttribute(this, "duration", metrics.duration.inWholeMilliseconds)
    }
}
