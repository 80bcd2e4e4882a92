package com.dynatrace.agent.events.enrichment

/**
 * Refers to information about the app
 */
data class AppMetrics(

    /**
     * Refers to the app version information
     */
    val appVersionFormatted: AppVersionMetrics?,

    /**
     * The app's bundle identifier
     */
    val bundle: String?
)
