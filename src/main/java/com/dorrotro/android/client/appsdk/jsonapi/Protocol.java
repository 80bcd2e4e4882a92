/*
 * Holds a protocol version string built as the protocol name, an underscore and a version, for one
 * version or as a comma-joined list. It can also attach a reduced copy of discovery info.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.ProtocolType;

import java.util.List;

public class Protocol {
    @Expose
    public String protocolVersion;
    @Expose
    public DiscoveryInfo discoveryInfo;

    public Protocol(ProtocolType type, String version) {
        this.protocolVersion = formatProtocolVersion(type, version);
    }

    /**
     * Commas go only between entries, so two versions give "name_v1,name_v2", and an empty list
     * gives an empty string.
     */
    public Protocol(ProtocolType type, List<DiscoveryInfo.Version> versionList) {
        StringBuilder pvStringBuilder = new StringBuilder();

        for(DiscoveryInfo.Version version : versionList) {
            if (pvStringBuilder.length() > 0) {
                pvStringBuilder.append(",");
            }
            pvStringBuilder.append(formatProtocolVersion(type, version.toString()));
        }
        this.protocolVersion = pvStringBuilder.toString();
    }

    public Protocol setDiscoveryInfo(DiscoveryInfo info) {
        // A fresh DiscoveryInfo is built so the argument is not shared or changed, and only its
        // authenticator list is carried over.
        discoveryInfo = new DiscoveryInfo();
        discoveryInfo.availableAuthenticators.addAll(info.availableAuthenticators); //only the available authenticators are copied
        return this;
    }

    private static String formatProtocolVersion(ProtocolType type, String version) {
        // For example, a protocol named "p" with version "1" formats as "p_1".
        return type.protocolName() + "_" + version;
    }
}
