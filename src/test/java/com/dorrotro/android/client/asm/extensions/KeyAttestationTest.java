/*
 * Checks that the KeyAttestation processor fills the key attestation extension only when the
 * sendKSAttestation mode in AppSDKConfig is requested and the incoming extensions asked for it.
 */
package com.dorrotro.android.client.asm.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.JsonPrimitive;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.uaf.extensions.ExtensionList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class KeyAttestationTest {

    @Before
    public void resetStatics() {
        FreshProcess.reset();
    }
    private static final String ID = "fido.uaf.android.key_attestation";

    /**
     * Runs one start/finish pass on a fresh ExtensionList with no activity proxy. When requested
     * is true, the list first gets the extension id with empty data, as a request would carry it.
     */
    private static ExtensionList run(String configMode, boolean requested) {
        Context context = RuntimeEnvironment.getApplication();
        AppSDKConfig.getInstance(context).set(AppSDKConfig.Key.sendKSAttestation, new JsonPrimitive(configMode));
        ExtensionList extensions = new ExtensionList();
        if (requested) {
            extensions.addExtension(ID, "", false);
        }
        HashMap<IExtensionProcessor.ExtProcParamKey, String> params = new HashMap<>();
        KeyAttestation keyAttestation = new KeyAttestation(context);
        keyAttestation.start(extensions, params, null);
        keyAttestation.finish(extensions, params);
        return extensions;
    }

    @Test
    public void addsTheExtensionOnlyWhenTheConfigAsksForIt() {
        // Mode requested plus a request gives data "a". Without the request, or with mode never,
        // nothing is added.
        assertEquals("a", run("requested", true).getExtension(ID).data);
        assertNull(run("requested", false).getExtension(ID));
        assertNull(run("never", true).getExtension(ID));
    }
}
