package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;

/**
 * A protocol message of a server message carrying several (DELETE_REG)
 */
public class ProtocolMessage {
    @Expose
    public String protocol;
    @Expose
    public String protocolMessage;
}
