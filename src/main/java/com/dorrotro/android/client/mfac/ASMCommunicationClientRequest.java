package com.dorrotro.android.client.mfac;

import com.dorrotro.android.client.utils.ActivityProxy;

/**
 * An ASM request on its way to an ASM communication client.
 */
public class ASMCommunicationClientRequest {

    /** The ASM request JSON. */
    public final String sRequest;

    /** The activity the ASM may show its UI on. */
    public final ActivityProxy activityProxy;

    public ASMCommunicationClientRequest(String sRequest, ActivityProxy activityProxy) {
        this.sRequest = sRequest;
        this.activityProxy = activityProxy;
    }
}
