/*
 * Lazily builds one process-wide ASM and shares it between the activity and service entry points.
 * Access is synchronized so that concurrent first calls create a single instance.
 */
package com.dorrotro.android.client.asm.core.uaf;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorrotro.android.client.asm.core.shared.DescriptorLoader;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asm.ASM;

public class AsmFactory
{
    /** Singleton */
    @SuppressLint("StaticFieldLeak")
    private static ASM asmInstance = null;

    /**
     * Synchronized method for accessing the asm object for processing messages
     * from either the AsmService or the AsmActivity.
     *
     * @param context
     *            the Android context object
     * @return ASM instance
     */
    public static synchronized ASM  createAsmInstance(final Context context)
    {
        // Only the first call builds the instance. Later calls return it unchanged and ignore the
        // context they pass.
        if (asmInstance == null)
        {
            Logger.i("AsmFactory", "Creating asm instance");
            asmInstance = new ASM(context);

            // One AuthenticatorCore is created for each AAID of each registered descriptor. A
            // failure for one AAID is logged and skipped, so the ASM can start with fewer
            // authenticators, or none.
            for (final IAuthenticatorDescriptor au : DescriptorLoader.enumerateAndLoadRegisteredDescriptors(context))
            {
                for (final IAuthenticatorDescriptor.AAIDInfo authenticatorDescriptorInfo : au.getAAIDInfo().values())
                {
                    try
                    {
                        final AuthenticatorCore asmAuthenticator = new AuthenticatorCore(au);
                        asmAuthenticator.initialize(context, authenticatorDescriptorInfo);
                        asmInstance.addAuthenticator(asmAuthenticator);
                        Logger.i("AsmFactory", String.format("Adding %s for %s", authenticatorDescriptorInfo.aaid, authenticatorDescriptorInfo.label));

                    }
                    catch (final RuntimeException e)
                    {
                        Logger.w("AsmFactory", String.format("Failed to Instantiate Authenticator for AAID: %s", authenticatorDescriptorInfo.aaid), e);
                    }
                }
            }
        }
        return(asmInstance);
    }
}
