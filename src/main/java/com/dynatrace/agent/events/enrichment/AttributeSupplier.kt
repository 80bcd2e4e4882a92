/*
 * Extension helpers that add key/value pairs to an enrichment attribute list; the conditional
 * variant adds nothing for null, rather than a NULL placeholder.
 */
package com.dynatrace.agent.events.enrichment

import org.json.JSONObject

fun MutableList<EnrichmentAttribute>.addAttribute(
    key: String,
    value: Any?,
) {
    // a null value is stored as JSONObject.NULL
    add(EnrichmentAttribute(key, value ?: JSONObject.NULL))
}

fun MutableList<EnrichmentAttribute>.addAttributeIfValueNotNull(
    key: String,
    value: Any?,
) {
    if (value != null) {
        addAttribute(key, value)
    }
}
