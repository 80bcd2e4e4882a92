// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.events.enrichment.FormattedBasicMetrics, what BasicMetricsFormatter returns.
package com.dynatrace.agent.events.enrichment

/**
 * The basic metrics, validated and formatted for events.
 */
class FormattedBasicMetrics internal constructor(
    val deviceMetrics: DeviceMetrics,
    internal val operatingSystemMetrics: OperatingSystemMetrics,
    val appMetrics: AppMetrics,
    val geoLocationMetrics: GeoLocationMetrics?
)
