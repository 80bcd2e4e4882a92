/*
 * Builds a FormattedBasicMetrics snapshot from a BasicMetricsProvider by combining metrics read
 * once with metrics read on each call. Static metrics come from the provider when the formatter is
 * constructed and are reused by every collect call. Dynamic metrics are fetched again each time
 * collectFormattedMetrics runs. Out-of-range or unrecognized dynamic values become null instead of
 * being passed on.
 */
package com.dynatrace.agent.events.enrichment

import android.content.res.Configuration
import com.dynatrace.agent.metrics.BasicMetricsProvider
import com.dynatrace.agent.metrics.DynamicBasicMetrics
import com.dynatrace.agent.metrics.StaticBasicMetrics
import java.math.BigDecimal
import java.math.RoundingMode

class BasicMetricsFormatter(
    private val basicMetricsProvider: BasicMetricsProvider
) {

    /**
     * Read once, at construction, so later changes to static values are not reflected in any
     * snapshot.
     */
    private val staticMetrics: StaticBasicMetrics =
        basicMetricsProvider.obtainStaticBasicMetrics()

    fun collectFormattedMetrics(): FormattedBasicMetrics {
        // Fetched on every call, so each snapshot shows current screen size, orientation, battery
        // and location.
        val metrics: DynamicBasicMetrics = basicMetricsProvider.obtainDynamicBasicMetrics()

        val validWidth = validScreenDimensionOrNull(metrics.deviceScreenWidth)
        val validHeight = validScreenDimensionOrNull(metrics.deviceScreenHeight)
        // Width and height are kept or dropped together: width 1080 with height -1 gives null for
        // both, so a partial screen size is never reported.
        val areValidDimensions = validWidth != null && validHeight != null

        // FormattedBasicMetrics.AppVersionMetrics
        val appVersionMetrics = staticMetrics.appVersion?.let {
            AppVersionMetrics(
                // version is an internal build number
                version = it.versionCode.toString(),
                // shortVersion is the user-facing app version
                shortVersion = it.versionName
            )
        }

        // FormattedBasicMetrics.DeviceMetrics
        val deviceMetrics = DeviceMetrics(
            screenWidth = if (areValidDimensions) validWidth else null,
            screenHeight = if (areValidDimensions) validHeight else null,
            manufacturer = staticMetrics.deviceManufacturer,
            modelIdentifier = staticMetrics.deviceModelIdentifier,
            isRooted = staticMetrics.deviceIsRooted,
            orientation = toDeviceOrientation(metrics.deviceOrientation),
            batteryLevel = validBatteryLevelOrNull(metrics.deviceBatteryLevel)
        )

        // FormattedBasicMetrics.OperatingSystemMetrics
        val osMetrics = OperatingSystemMetrics(
            name = staticMetrics.osName,
            version = staticMetrics.osVersion
        )

        // FormattedBasicMetrics.AppMetrics
        val appMetrics = AppMetrics(
            appVersionFormatted = appVersionMetrics,
            bundle = staticMetrics.bundle
        )

        // FormattedBasicMetrics.GeoLocationMetrics
        val geoLocationMetrics = metrics.geoLocation?.let {
            GeoLocationMetrics(
                latitude = BigDecimal(it.latitude).setScale(2, RoundingMode.HALF_UP).toDouble(),
                longitude = BigDecimal(it.longitude).setScale(2, RoundingMode.HALF_UP).toDouble()
            )
        }

        return FormattedBasicMetrics(
            deviceMetrics = deviceMetrics,
            operatingSystemMetrics = osMetrics,
            appMetrics = appMetrics,
            geoLocationMetrics = geoLocationMetrics
        )
    }

    /**
     * A null level stays null; values outside 0..100, such as -1 or 101, also become null, while
     * both 0 and 100 are kept.
     */
    private fun validBatteryLevelOrNull(batteryLevel: Int?): Int? =
        batteryLevel?.takeIf { it in 0..100 }

    /**
     * Zero counts as valid; only negative values are rejected.
     */
    private fun validScreenDimensionOrNull(value: Int): Int? =
        value.takeIf { it >= 0 }

    /**
     * Any other Configuration orientation value, including the undefined one, maps to null.
     */
    private fun toDeviceOrientation(deviceOrientation: Int): String? = when (deviceOrientation) {
        Configuration.ORIENTATION_PORTRAIT -> "portrait"
        Configuration.ORIENTATION_LANDSCAPE -> "landscape"
        else -> null
    }
}
