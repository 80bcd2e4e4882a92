package com.dorrotro.android.client.asm.sdk;

/**
 * Chooses the authenticator kernel for a descriptor and AAID. Implementations are constructed with
 * (Context, ProtocolType, IAuthenticatorDescriptor, IMatcher, IAuthenticatorDescriptor.AAIDInfo).
 */
public interface IAKSelector {

    /**
     * @return the kernel, or null when the authenticator is not available on this device
     */
    IAuthenticatorKernel getAuthenticatorKernel();
}
