// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.events.enrichment.AttributeSupplier, the suppliers of event attributes.
package com.dynatrace.agent.events.enrichment

/**
 * Supplies the attributes to be added to an event.
 */
interface AttributeSupplier {
    fun supply(): List<EnrichmentAttribute>
}
