package com.dorrotro.android.client.asm.api.uaf;

import com.dorrotro.android.client.utils.ActivityProxy;

/**
 * The UAF ASM API: takes an ASM request in JSON and returns the ASM response in JSON.
 */
public interface IUafAsmApi {

    /**
     * @param asmRequestJson ASMRequest as JSON
     * @param activityProxy  proxy for the UI of the matchers, may be null
     * @param facetId        identity of the caller
     * @return ASMResponse as JSON
     */
    String process(String asmRequestJson, ActivityProxy activityProxy, String facetId);
}
