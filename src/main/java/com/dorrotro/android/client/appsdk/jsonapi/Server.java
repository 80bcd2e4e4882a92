package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Server part of a server message
 */
public class Server {
    @Expose
    public String appID;
    /**
     * Operation the server asks for after this one (e.g. DELETE_REG) and its protocol message
     */
    @Expose
    public String newOperation;
    @Expose
    public String protocolMessage;
    @Expose
    public List<AuthenticatorResult> authenticatorsResult;
    @Expose
    public QuickAuthData quickAuthData;
    /**
     * Server data of the pending OOB operation, sent back with CANCEL_OOB_* (read by OOBRequestProcessor)
     */
    @Expose
    public String nnlData;

    public static class AuthenticatorResult {
        @Expose
        public String keyID;
        @Expose
        public String aaid;
    }
}
