package com.dorrotro.android.client.appsdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * FIDO protocols the AppSDK can use
 */
public enum ProtocolType {
    UAF("uaf"),
    FIDO2("web"),
    BOTH(null),
    NEITHER("none");

    private final String protocolName;

    ProtocolType(String protocolName) {
        this.protocolName = protocolName;
    }

    /**
     * @return the protocol name used in server messages ("uaf" in "uaf_1.0")
     */
    public String protocolName() {
        return protocolName;
    }

    /**
     * @return the single protocols this type stands for
     */
    public List<ProtocolType> getList() {
        if (this == BOTH) {
            return Arrays.asList(UAF, FIDO2);
        }
        return Collections.singletonList(this);
    }

    /**
     * Finds the protocol of a protocol name or protocol version ("uaf", "uaf_1.0", "uaf_1.0,uaf_1.1").
     * A missing name means the default protocol, UAF.
     *
     * @throws AppSDKException PROTOCOL_ERROR for an unknown protocol
     */
    public static ProtocolType getByName(String name) {
        if (name == null) {
            return UAF;
        }
        String protocol = name.split("[_,]")[0];
        for (ProtocolType type : values()) {
            if (protocol.equals(type.protocolName)) {
                return type;
            }
        }
        throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Unsupported protocol " + name);
    }
}
