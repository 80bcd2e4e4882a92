/*
 * Carries the client's answer to a registration request as Gson-serialized data: the encoded final
 * challenge, one registration assertion per authenticator, and the inherited header, which the
 * constructor marks as a Reg operation.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.AuthenticatorRegistrationAssertion;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * <b>RegistrationResponse</b>
 * <p>UAF registration response: final challenge parameters and the registration assertions.</p>
 */
public class RegistrationResponse extends UafResponse {

    @Expose
    public String fcParams;

    @Expose
    public List<AuthenticatorRegistrationAssertion> assertions;

    public RegistrationResponse(String appID) {
        header.op = OperationHeader.OperationType.Reg;
        header.appID = appID;
    }
}
