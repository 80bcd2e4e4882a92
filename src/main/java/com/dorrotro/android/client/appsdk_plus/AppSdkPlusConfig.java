package com.dorrotro.android.client.appsdk_plus;

import com.dorrotro.android.client.appsdk.ProtocolType;

/**
 * Configuration of an {@link AppSDKPlus}: the FIDO server URLs, the server adapter and the protocol.
 */
public class AppSdkPlusConfig {
    /**
     * URL of the registration operations (INIT_REG, FINISH_REG, LIST_REG, DELETE_REG, ...)
     */
    public String regServerURL;
    /**
     * URL of the authentication operations (INIT_AUTH, FINISH_AUTH, ...)
     */
    public String authServerURL;
    /**
     * Server adapter handed to the {@link RestClientFactory} (an {@link AuthType} name)
     */
    public String restClientParams;
    public boolean sendDiscoveryInfo;
    /**
     * Operations run for another (calling) app
     */
    public boolean remote;
    public ProtocolType protocolType = ProtocolType.UAF;

    public AppSdkPlusConfig(String regServerURL, String authServerURL, String restClientParams, boolean sendDiscoveryInfo) {
        this.regServerURL = regServerURL;
        this.authServerURL = authServerURL;
        this.restClientParams = restClientParams;
        this.sendDiscoveryInfo = sendDiscoveryInfo;
    }

    public AppSdkPlusConfig(AppSdkPlusConfig config) {
        this(config.regServerURL, config.authServerURL, config.restClientParams, config.sendDiscoveryInfo);
        this.remote = config.remote;
        this.protocolType = config.protocolType;
    }

    public AppSdkPlusConfig setRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    /**
     * @param protocolType the protocol to use; null keeps the current one
     */
    public AppSdkPlusConfig setProtocolType(ProtocolType protocolType) {
        if (protocolType != null) {
            this.protocolType = protocolType;
        }
        return this;
    }
}
