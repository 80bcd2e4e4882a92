/*
 * Carries the client's answer to an authentication request as Gson-serialized data: the encoded
 * final challenge, one signed assertion per authenticator, and the inherited header, which the
 * constructor marks as an Auth operation.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.AuthenticatorSignAssertion;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * <b>AuthenticationResponse</b>
 * <p>UAF authentication response: final challenge parameters and the signed assertions.</p>
 */
public class AuthenticationResponse extends UafResponse {

    @Expose
    public String fcParams;

    @Expose
    public List<AuthenticatorSignAssertion> assertions;

    public AuthenticationResponse(String appID) {
        header.op = OperationHeader.OperationType.Auth;
        header.appID = appID;
    }
}
