package com.dorrotro.android.client.asm.core.shared;

import android.content.Context;

import com.dorrotro.android.asmsdk.R;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the authenticator descriptors registered with the ASM: the class names in the string array
 * resource nnl_asm_descriptors (an app replaces the array to register its own descriptors).
 * Each descriptor class has a constructor taking a Context.
 */
public class DescriptorLoader {

    public static List<IAuthenticatorDescriptor> enumerateAndLoadRegisteredDescriptors(final Context context) {
        List<IAuthenticatorDescriptor> descriptors = new ArrayList<>();
        for (String className : context.getResources().getStringArray(R.array.nnl_asm_descriptors)) {
            try {
                descriptors.add((IAuthenticatorDescriptor) Class.forName(className)
                        .getConstructor(Context.class).newInstance(context));
            } catch (ReflectiveOperationException | ClassCastException e) {
                Logger.w("DescriptorLoader", String.format("Cannot load descriptor %s", className), e);
            }
        }
        return descriptors;
    }
}
