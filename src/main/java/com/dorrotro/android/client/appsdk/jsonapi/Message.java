/*
 * Holds one JSON API message: a flat set of public fields that Gson fills from JSON and writes
 * back to JSON, with nested sections for the SDK, app, device, server and notification data.
 * QuickData.fromServer parses a whole message but reads only its server section. The copy method
 * moves every field from another instance into this one.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;

import java.util.List;

/*
NOTE: Any new field should be added to the copy method.
 */
public class Message {
    @Expose
    public String version;
    @Expose
    public String operation;
    @Expose
    public String protocol;
    @Expose
    public Sdk sdk;
    @Expose
    public App app;
    @Expose
    public Device device;
    @Expose
    public Server server;
    @Expose
    public Notify notify;
    @Expose
    public String protocolMessage;
    @Expose
    public List<ProtocolMessage> protocolMessages;
    @Expose
    public String oobData;
    @Expose
    public List<AuthInfo> authInfos;
    @Expose
    public List<Extension> extensions;
    /**
     * Defaults to true, so JSON without this key leaves it true when Gson builds the object
     * through the no-argument constructor.
     */
    @Expose
    public boolean regUsedOnThisDevice = true;
    @Expose
    public QuickAuthData quickAuthData;

    /**
     * The copy is shallow. Lists and nested objects become shared references, so changing
     * authInfos or server through one message also changes them in the other.
     */
    public void copy(Message message) {
        this.version = message.version;
        this.operation = message.operation;
        this.protocol = message.protocol;
        this.sdk = message.sdk;
        this.app = message.app;
        this.device = message.device;
        this.server = message.server;
        this.notify = message.notify;
        this.protocolMessage = message.protocolMessage;
        this.protocolMessages = message.protocolMessages;
        this.oobData = message.oobData;
        this.authInfos = message.authInfos;
        this.extensions = message.extensions;
        this.regUsedOnThisDevice = message.regUsedOnThisDevice;
        this.quickAuthData = message.quickAuthData;
    }

    public enum OperationID {
        INIT_REG, FINISH_REG, INIT_AUTH, FINISH_AUTH, INIT_OOB_REG, FINISH_OOB_REG, INIT_OOB_AUTH, FINISH_OOB_AUTH, LIST_REG, DELETE_REG
    }
}
