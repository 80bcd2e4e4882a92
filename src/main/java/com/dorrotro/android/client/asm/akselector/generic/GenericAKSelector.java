/*
 * Holds one UAF authenticator kernel backed by the Android KeyStore, built from a crypto layer
 * over the context, matcher, key mode and AAID info. The public constructor builds it at once in
 * GENERIC mode; subclasses use the protected constructor and call init themselves, possibly with
 * another mode or not at all.
 */
package com.dorrotro.android.client.asm.akselector.generic;

import android.content.Context;

import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.authenticator.KsUafCryptoLayer;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;

/**
 * Selects the Android KeyStore kernel for the AAID's key store label.
 */
public class GenericAKSelector implements IAKSelector {

    /**
     * Stays null until init runs; getAuthenticatorKernel returns null before that.
     */
    private IAuthenticatorKernel kernel = null;

    /**
     * Leaves the kernel unset so a subclass can check the device before calling init.
     */
    protected GenericAKSelector() {
    }

    public GenericAKSelector(Context context,
                             ProtocolType p,
                             IAuthenticatorDescriptor akDescriptor,
                             IMatcher m,
                             IAuthenticatorDescriptor.AAIDInfo aaidInfo) {
        init(context, p, akDescriptor, m, KSUtils.AkMode.GENERIC, aaidInfo);
    }

    /**
     * Creates the KeyStore kernel.
     *
     * @throws IllegalArgumentException if the label of the AAID is not supported on the device
     */
    protected void init(Context context,
                        ProtocolType p,
                        IAuthenticatorDescriptor akDescriptor,
                        IMatcher m,
                        KSUtils.AkMode akMode,
                        IAuthenticatorDescriptor.AAIDInfo aaidInfo) {
        // The crypto layer is created first because the kernel wraps it together with the
        // descriptor.
        kernel = new KsUafAuthenticatorKernel(new KsUafCryptoLayer(context, m, akMode, aaidInfo), akDescriptor);
    }

    @Override
    public IAuthenticatorKernel getAuthenticatorKernel() {
        return kernel;
    }
}
