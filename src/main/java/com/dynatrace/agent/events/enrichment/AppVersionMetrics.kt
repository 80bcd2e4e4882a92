package com.dynatrace.agent.events.enrichment

data class AppVersionMetrics(

    /**
     * A build number that identifies an iteration (a release) of the app
     */
    val version: String?,

    /**
     * The version number of the app
     */
    val shortVersion: String?
)
