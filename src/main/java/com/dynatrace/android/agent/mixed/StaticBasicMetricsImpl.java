/*
 * Holds device, operating system and app identification values as an immutable StaticBasicMetrics
 * object. Values are collected in a Builder through chained with-methods, each returning the same
 * builder, and build hands the builder to a private constructor that copies every field once. The
 * object exposes them only through getters, so nothing changes after build even if the builder is
 * reused. Unset strings and appVersion stay null, and deviceIsRooted stays false.
 */
package com.dynatrace.android.agent.mixed;

import com.dynatrace.agent.metrics.AppVersion;
import com.dynatrace.agent.metrics.StaticBasicMetrics;

class StaticBasicMetricsImpl implements StaticBasicMetrics {
    private final String deviceManufacturer;
    private final String deviceModelIdentifier;
    private final boolean deviceIsRooted;
    private final String osName;
    private final String osVersion;
    private final AppVersion appVersion;
    private final String bundle;

    /**
     * Private so that build is the only way to create an instance; the AppVersion reference is
     * kept as given rather than duplicated.
     */
    private StaticBasicMetricsImpl(Builder builder) {
        this.deviceManufacturer = builder.deviceManufacturer;
        this.deviceModelIdentifier = builder.deviceModelIdentifier;
        this.deviceIsRooted = builder.deviceIsRooted;
        this.osName = builder.osName;
        this.osVersion = builder.osVersion;
        this.appVersion = builder.appVersion;
        this.bundle = builder.bundle;
    }

    @Override
    public AppVersion getAppVersion() { return appVersion; }

    @Override
    public String getBundle() { return bundle; }

    /**
     * Returns false whenever withDeviceIsRooted was never called, since false is the boolean
     * default in the builder.
     */
    @Override
    public boolean getDeviceIsRooted() { return deviceIsRooted; }

    @Override
    public String getDeviceManufacturer() { return deviceManufacturer; }

    @Override
    public String getDeviceModelIdentifier() { return  deviceModelIdentifier; }

    @Override
    public String getOsName() { return osName; }

    @Override
    public String getOsVersion() { return osVersion; }

    public static class Builder {
        private String deviceManufacturer;
        private String deviceModelIdentifier;
        private boolean deviceIsRooted;
        private String osName;
        private String osVersion;
        private AppVersion appVersion;
        private String bundle;

        /**
         * No field is checked here, so an empty builder produces an object whose getters return
         * null for every string and for appVersion.
         */
        public StaticBasicMetrics build() {
            return new StaticBasicMetricsImpl(this);
        }

        public Builder withAppVersion(AppVersion appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder withBundle(String bundle) {
            this.bundle = bundle;
            return this;
        }

        public Builder withDeviceIsRooted(boolean deviceIsRooted) {
            this.deviceIsRooted = deviceIsRooted;
            return this;
        }

        public Builder withDeviceManufacturer(String deviceManufacturer) {
            this.deviceManufacturer = deviceManufacturer;
            return this;
        }

        public Builder withDeviceModelIdentifier(String deviceModelIdentifier) {
            this.deviceModelIdentifier = deviceModelIdentifier;
            return this;
        }

        public Builder withOsName(String osName) {
            this.osName = osName;
            return this;
        }

        public Builder withOsVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }
    }
}
