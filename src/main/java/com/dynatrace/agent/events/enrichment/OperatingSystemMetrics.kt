/*
 * Pairs a nullable operating system name with a nullable version string.
 */
package com.dynatrace.agent.events.enrichment

internal data class OperatingSystemMetrics(val name: String?, val version: String?)
