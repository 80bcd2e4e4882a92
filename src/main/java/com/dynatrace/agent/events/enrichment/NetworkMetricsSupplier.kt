/*
 * Reads the current network type from the provider and reports it as one network.connection.type
 * enrichment attribute, using a fixed label for each type.
 */
package com.dynatrace.agent.events.enrichment

import com.dynatrace.agent.common.connectivity.NetworkType
import com.dynatrace.agent.metrics.NetworkMetricsProvider

/**
 * It supplies network-related metrics.
 *
 * @property networkMetricsProvider the provider used to fetch network metrics.
 */
internal class NetworkMetricsSupplier(
    private val networkMetricsProvider: NetworkMetricsProvider,
) : AttributeSupplier {
    override fun supply(): List<EnrichmentAttribute> {
        val networkType = networkMetricsProvider.obtainNetworkType()

        // This when has no else branch, so it must cover every NetworkType value. Each branch
        // yields a non-null string; for example, NONE yields "unavailable" and OTHER yields
        // "unknown".
        val connectionType =
            when (networkType) {
                NetworkType.WIFI -> "wifi"
                NetworkType.CELLULAR -> "cell"
                NetworkType.ETHERNET -> "wired"
                NetworkType.OTHER -> "unknown"
                NetworkType.NONE -> "unavailable"
            }

        return buildList {
            addAttributeIfValueNotNull("network.connection.type", connectionType)
        }
    }
}
