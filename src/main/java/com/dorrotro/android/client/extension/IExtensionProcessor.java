package com.dorrotro.android.client.extension;

import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;

/**
 * Processes extensions of an operation: start is called before the operation, finish after it
 */
public interface IExtensionProcessor {

    /**
     * Keys of the parameters handed to the extension processors
     */
    enum ExtProcParamKey {
        EXT_OP_TYPE,
        FACET_ID_KEY,
        FC_PARAMS_KEY,
        PACKAGE_NAME_KEY,
        FILTER_CHAIN_PARAMS_KEY,
        KS_ATTESTATION_KEY
    }

    /**
     * Pass in which the extensions are processed (value of {@link ExtProcParamKey#EXT_OP_TYPE})
     */
    enum ExtensionOpType {
        init,
        finish,
        protocol
    }

    /**
     * When an extension is sent, as configured in AppSDKConfig
     */
    enum ExtensionMode {
        never,
        requested,
        silently,
        always
    }

    /**
     * Called before the operation
     */
    default void start(IExtensionList extList, HashMap<ExtProcParamKey, String> params, ActivityProxy activityProxy) {
        start(extList, params);
    }

    /**
     * Called before the operation by processors that need no UI
     */
    default void start(IExtensionList extList, HashMap<ExtProcParamKey, String> params) {
    }

    /**
     * Called after the operation
     */
    void finish(IExtensionList extList, HashMap<ExtProcParamKey, String> params);
}
