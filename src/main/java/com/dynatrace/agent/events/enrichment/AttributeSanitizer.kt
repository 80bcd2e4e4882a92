package com.dynatrace.agent.events.enrichment

/**
 * Checks the validity of the given attribute and returns a new attribute with altered values if necessary.
 */
fun interface AttributeSanitizer {

    /**
     * @param attribute the attribute to be reviewed.
     * @return the same attribute if valid, a sanitized attribute if needed, or null
     */
    fun sanitize(attribute: JsonAttribute): JsonAttribute?
}
