package com.dynatrace.agent.events.enrichment

import com.dynatrace.agent.metrics.AggregatedMetricsProviders

/**
 * Data required to provide attributes to be enriched on events.
 */
data class AttributeDataSource(

    /**
     * Dynatrace application id
     */
    val applicationId: String,

    /**
     * Agent version
     */
    val agentVersion: String,

    /**
     * Information regarding the aggregated metrics that the agent has processed so far
     */
    val aggregatedMetricsProviders: AggregatedMetricsProviders,

    /**
     * Flag indicating whether the data was reported via the API
     */
    val isApiReported: Boolean,
)
