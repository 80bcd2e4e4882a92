// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.events.enrichment.EnrichmentAttribute, one key and value added to an event.
package com.dynatrace.agent.events.enrichment

/**
 * An attribute added to an event; a missing value is JSONObject.NULL.
 */
data class EnrichmentAttribute(val key: String, val value: Any)
