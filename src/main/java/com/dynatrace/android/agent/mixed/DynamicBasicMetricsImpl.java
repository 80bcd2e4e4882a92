/*
 * Holds one immutable snapshot of device screen size, orientation, battery level and location,
 * exposed through the DynamicBasicMetrics getters. A caller fills a Builder through chained
 * with-methods and calls build, whose private constructor copies each builder field once, so later
 * builder changes do not reach an object already built. Any value never set stays at the Java
 * default: 0 for the ints and null for the location.
 */
package com.dynatrace.android.agent.mixed;

import android.location.Location;

import com.dynatrace.agent.metrics.DynamicBasicMetrics;

class DynamicBasicMetricsImpl implements DynamicBasicMetrics {
    private final int deviceScreenWidth;
    private final int deviceScreenHeight;
    private final int deviceScreenOrientation;
    private final int deviceBatteryLevel;
    private final Location geoLocation;

    /**
     * Only Builder.build reaches this constructor, so every instance reflects a builder's state at
     * build time; the Location reference is stored as given, so the snapshot shares that object
     * with whoever passed it in.
     */
    private DynamicBasicMetricsImpl(Builder builder) {
        deviceScreenWidth = builder.deviceScreenWidth;
        deviceScreenHeight = builder.deviceScreenHeight;
        deviceScreenOrientation = builder.deviceScreenOrientation;
        deviceBatteryLevel = builder.deviceBatteryLevel;
        geoLocation = builder.geoLocation;
    }

    @Override
    public int getDeviceBatteryLevel() { return deviceBatteryLevel; }

    @Override
    public int getDeviceOrientation() { return deviceScreenOrientation; }

    @Override
    public int getDeviceScreenHeight() { return deviceScreenHeight; }

    @Override
    public int getDeviceScreenWidth() { return deviceScreenWidth; }

    @Override
    public Location getGeoLocation() { return geoLocation; }

    public static class Builder {
        private int deviceScreenWidth;
        private int deviceScreenHeight;
        private int deviceScreenOrientation;
        private int deviceBatteryLevel;
        private Location geoLocation;

        /**
         * The same builder can be built repeatedly; each call yields a separate instance holding
         * the values set at that moment.
         */
        public DynamicBasicMetrics build() {
            return new DynamicBasicMetricsImpl(this);
        }

        public Builder withDeviceBatteryLevel(int deviceBatteryLevel) {
            this.deviceBatteryLevel = deviceBatteryLevel;
            return this;
        }

        public Builder withDeviceScreenHeight(int deviceScreenHeight) {
            this.deviceScreenHeight = deviceScreenHeight;
            return this;
        }

        public Builder withDeviceScreenOrientation(int deviceScreenOrientation) {
            this.deviceScreenOrientation = deviceScreenOrientation;
            return this;
        }

        public Builder withDeviceScreenWidth(int deviceScreenWidth) {
            this.deviceScreenWidth = deviceScreenWidth;
            return this;
        }

        public Builder withGeoLocation(Location geoLocation) {
            this.geoLocation = geoLocation;
            return this;
        }
    }
}
