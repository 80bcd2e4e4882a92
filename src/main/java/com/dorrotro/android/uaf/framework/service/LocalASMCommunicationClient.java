/*
 * Routes UAF client requests to an ASM instance inside this application rather than to another
 * process, and answers each request synchronously through the callback.
 */
package com.dorrotro.android.uaf.framework.service;

import android.content.Context;

import com.dorrotro.android.client.asm.core.uaf.AsmFactory;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.mfac.ASMCommunicationClientRequest;
import com.dorrotro.android.client.utils.Logger;

/**
 * Communication client for the ASM built into this application.
 */
public class LocalASMCommunicationClient implements ICommunicationClient {

    private final Context context;

    public LocalASMCommunicationClient(Context context) {
        // Keeps the application context, which lasts as long as the process, rather than the
        // possibly shorter-lived context passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    public String[] getServiceModuleList(String service) {
        // Whatever the service, the only module offered is this application's own package.
        return new String[]{context.getPackageName()};
    }

    @Override
    public long sendRequest(String module, String url, Object userData, ICommunicationClientResponse cb) {
        Logger.i("LocalASMCommunicationClient", "Sending request to the local ASM");
        // userData must be an ASMCommunicationClientRequest or the cast throws, and module and url
        // are not used. The callback runs before this method returns, and 0 is returned as the
        // request id.
        ASMCommunicationClientRequest request = (ASMCommunicationClientRequest) userData;
        // This application is the caller of its own ASM.
        cb.onResponse(null, AsmFactory.createAsmInstance(context).process(request.sRequest, request.activityProxy, context.getPackageName()));
        return 0;
    }

    @Override
    public void postRequest(String operation, String message, Object userData) {
    }

    @Override
    public void waitForResponse(long requestId) {
    }

    @Override
    public void removeRequest(long requestId) {
    }
}
