package com.dorrotro.android.client.appsdk.adaptive;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk_plus.RestResponse;

/**
 * The out-of-band mode result of an adaptive method's data: the QR code image and the raw OOB data.
 */
public class OobModeResultData {
    @Expose
    public RestResponse.ModeResult modeResult;
}
