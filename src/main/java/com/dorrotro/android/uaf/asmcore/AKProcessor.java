package com.dorrotro.android.uaf.asmcore;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.core.uaf.AuthenticatorCore;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.utils.Outcome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends UAF authenticator commands to a kernel: encodes the request parameters, runs the command and
 * decodes the response.
 */
public class AKProcessor {

    /**
     * Parameters of an authenticator command (UAF Authenticator Commands).
     */
    public static class AKRequestParams {
        public int cmd;
        public byte authenticatorIndex;
        public String appId;
        public byte[] finalChallenge;
        public byte[] userName;
        public short attestationType;
        public byte[] KHAccessToken;
        public byte[] userVerifyToken;
        public List<byte[]> keyHandles;
        public byte[] keyId;
        public byte[] transaction;
        public byte[] transactionConfirmationToken;
        public byte[] additionalAKArgument;
    }

    /**
     * Registration data that the ASM stores.
     */
    public static class RegToBeStored {
        public String keyID;
        public String keyHandle;
    }

    /**
     * Response of an authenticator command.
     */
    public static class AKResponseParams {
        public short statusCode;
        public byte[] assertion;
        public final RegToBeStored regToBeStored = new RegToBeStored();
        public byte[] additionalAKInfoToBeStored;
        public final List<AuthenticatorCore.Username> usernames = new ArrayList<>();
    }

    /**
     * Counters of the authenticator, kept wrapped in the ASM database.
     */
    public static class AkConfig {
        public int regCounter;
        public int signCounter;
    }

    /**
     * Runs one command on the kernel.
     *
     * @return the decoded response
     * @throws AsmException if the kernel does not answer or answers with an error status
     */
    public static AKResponseParams process(IAuthenticatorKernel kernel, AKRequestParams request, Map<IAuthenticatorKernel.AKDataKeys, Object> data) {
        byte[] response;
        try {
            response = kernel.processRequest(TLVCommandEncoder.encodeRequest(request), data);
        } catch (AuthenticatorException e) {
            throw new AsmException(Outcome.FAILURE, "Authenticator command failed", e);
        }
        if (response == null) {
            throw new AsmException(Outcome.CMD_NOT_SUPPORTED, "Authenticator command not supported: " + request.cmd);
        }
        AKResponseParams params = TLVCommandEncoder.decodeResponse(response);
        if (params.statusCode != Outcome.SUCCESS.getUafAsmStatusCode()) {
            throw new AsmException(Outcome.fromAsmStatusCode(params.statusCode), "Authenticator command failed: " + params.statusCode);
        }
        return params;
    }
}
