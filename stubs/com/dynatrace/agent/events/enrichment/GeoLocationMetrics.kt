// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.events.enrichment.GeoLocationMetrics, the rounded location in the formatted metrics.
package com.dynatrace.agent.events.enrichment

data class GeoLocationMetrics(

    /**
     * The latitude, rounded to two decimals
     */
    val latitude: Double,

    /**
     * The longitude, rounded to two decimals
     */
    val longitude: Double
)
