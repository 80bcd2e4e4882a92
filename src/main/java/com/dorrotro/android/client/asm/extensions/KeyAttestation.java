/*
 * Decides whether the key attestation extension is sent, and with what value. start runs first: it
 * removes any incoming key attestation extension and combines the sendKSAttestation config value
 * with whether the extension was requested, storing the result in mode. finish then reads mode and
 * the KS_ATTESTATION_KEY parameter and may add the extension back. Because mode starts as never,
 * finish adds nothing unless start ran before it.
 */
package com.dorrotro.android.client.asm.extensions;

import android.content.Context;

import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;

import java.util.HashMap;

public class KeyAttestation implements IExtensionProcessor {
    private final Context context;
    private ExtensionMode mode  = ExtensionMode.never;

    public KeyAttestation(Context context) {
        this.context = context;
    }

    @Override
    public void finish(IExtensionList previousExtensions, HashMap<ExtProcParamKey, String> params) {
        String key_attestation = "a";
        // A never mode exits before params is read.
        if (mode == ExtensionMode.never) return;

        if (params != null) {
            key_attestation = params.get(ExtProcParamKey.KS_ATTESTATION_KEY);
        }

        // A missing or empty value falls back to "a".
        if (key_attestation == null || "".equals(key_attestation)) {
            key_attestation = "a";
        }

        // In always mode with no request, the values "p" and "a" add nothing. For example, config
        // always with no incoming extension and no parameter set gives "a", so finish returns
        // early.
        if (mode == ExtensionMode.always && ("p".equals(key_attestation) || "a".equals(key_attestation))) {
            return;
        }

        previousExtensions.addExtension("fido.uaf.android.key_attestation", key_attestation, false);
    }

    @Override
    public void start(IExtensionList previousExtensions, HashMap<ExtProcParamKey, String> params, ActivityProxy activityProxy) {
        // Removing the incoming extension here means it reappears only if finish adds it.
        boolean is_key_attestation_requested =
                previousExtensions.getExtension("fido.uaf.android.key_attestation") != null;

        if (is_key_attestation_requested) {
            previousExtensions.removeExtension("fido.uaf.android.key_attestation");
        }

        // valueOf throws IllegalArgumentException when the config string is not one of the enum
        // constant names.
        ExtensionMode localMode = ExtensionMode.valueOf(AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.sendKSAttestation).getAsString());

        switch (localMode) {
            case never:
                mode = ExtensionMode.never;
                break;

            case requested:
                mode = is_key_attestation_requested ? ExtensionMode.requested : ExtensionMode.never;
                break;

            case always:
                // An explicit request outranks always, so finish then adds the extension with any
                // value, including "a".
                mode = is_key_attestation_requested ? ExtensionMode.requested : ExtensionMode.always;
                break;
        }

        if (mode != ExtensionMode.never && params != null) {
            // A null value is stored under the key. finish treats it as "a" unless a later step
            // replaces it.
            params.put(ExtProcParamKey.KS_ATTESTATION_KEY, null);
        }
    }
}
