// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.events.enrichment.JsonAttribute, the attribute that an AttributeSanitizer reviews.
package com.dynatrace.agent.events.enrichment

/**
 * An attribute of an event as written to JSON.
 */
class JsonAttribute
