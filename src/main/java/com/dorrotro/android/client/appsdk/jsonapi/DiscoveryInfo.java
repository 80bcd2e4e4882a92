/*
 * Gson-annotated holder of the client's supported UAF versions and its available authenticators,
 * the authenticators kept as raw JSON objects.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * UAF DiscoveryData of the FIDO client
 */
public class DiscoveryInfo {
    @Expose
    public List<Version> supportedUAFVersions = new ArrayList<>();
    @Expose
    public List<JsonObject> availableAuthenticators = new ArrayList<>();

    public static class Version {
        @Expose
        public int major;
        @Expose
        public int minor;

        @Override
        public String toString() {
            // Formats as major.minor; for example, major 1 and minor 1 give "1.1".
            return major + "." + minor;
        }
    }
}
