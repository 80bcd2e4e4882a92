package com.dynatrace.agent.events.enrichment

data class DeviceMetrics(

    /**
     * The width of the device screen
     */
    val screenWidth: Int?,

    /**
     * The height of the device screen
     */
    val screenHeight: Int?,

    /**
     * The manufacturer of the device
     */
    val manufacturer: String?,

    /**
     * The identifier of the device model
     */
    val modelIdentifier: String?,

    /**
     * `true`, if the device is rooted; otherwise `false`
     */
    val isRooted: Boolean,

    /**
     * The device orientation
     */
    val orientation: String?,

    /**
     * The percentage charge level of the device battery
     */
    val batteryLevel: Int?
)
