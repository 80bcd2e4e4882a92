package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;

/**
 * <b>ChannelBinding</b>
 * <p>TLS channel binding information of the connection to the relying party.</p>
 */
public class ChannelBinding {

    @Expose
    public String serverEndPoint;

    @Expose
    public String tlsServerCertificate;

    @Expose
    public String tlsUnique;

    @Expose
    public String cid_pubkey;
}
