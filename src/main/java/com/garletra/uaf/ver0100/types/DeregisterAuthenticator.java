package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;

/**
 * <b>DeregisterAuthenticator</b>
 * <p>An authenticator and key to deregister.</p>
 */
public class DeregisterAuthenticator {

    @Expose
    public String aaid;

    @Expose
    public String keyID;
}
