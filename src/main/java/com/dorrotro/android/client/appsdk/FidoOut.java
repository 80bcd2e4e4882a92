package com.dorrotro.android.client.appsdk;

/**
 * Output of {@link IAppSDK#process(FidoIn)}
 */
public class FidoOut {
    public ResultType fidoStatus;
    /**
     * The FIDO protocol message for the server
     */
    public String fidoResponse;
    /**
     * The discovery data of a DISCOVER request
     */
    public String discoveryData;
    /**
     * JSON object with additional response data
     */
    public String responseParams;
    public boolean isPlatformAuthenticator;
    public boolean isSharedPasskey;
    public boolean isQuickSupported;
    public AppSDKException.SubSystem subSystem;

    public FidoOut setStatus(ResultType fidoStatus) {
        this.fidoStatus = fidoStatus;
        return this;
    }
}
