package com.dorrotro.android.uaf.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.dorrotro.android.client.utils.Outcome;
import com.garletra.android.framework.service.Mfac;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.fidoalliance.uaf.client.UAFMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MfacIntentActivityTest {

    static final String CALLER = "com.example.relyingparty";
    static final String PIN_AAID = "4e4e#4015";

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        Field mfac = Mfac.class.getDeclaredField("mFido");
        mfac.setAccessible(true);
        mfac.set(null, null);
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        caller.signatures = new Signature[]{new Signature("0102030405")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);
    }

    static String regRequest(String aaid) {
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"\",\"serverData\":\"c2VydmVy\"},"
                + "\"challenge\":\"H9iW9yA9aAXF_lelQoi_DhUk514Ad8Tqv0zCnCqKDpo\",\"username\":\"alice\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}}]";
    }

    /**
     * Starts the UAF client as another app does and waits for the result intent.
     */
    static Intent runUafIntent(String uafIntentType, String uafProtocolMessage) throws InterruptedException {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");
        intent.putExtra("UAFIntentType", uafIntentType);
        if (uafProtocolMessage != null) {
            UAFMessage message = new UAFMessage();
            message.uafProtocolMessage = uafProtocolMessage;
            intent.putExtra("message", new Gson().toJson(message));
        }
        ActivityController<MfacIntentActivity> controller = Robolectric.buildActivity(MfacIntentActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage(CALLER);
        controller.setup();
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(controller.get()).getResultIntent() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertNotNull("No result from the UAF client", result);
        return result;
    }

    @Test
    public void discoversAndChecksThePolicy() throws Exception {
        Intent discovered = runUafIntent("DISCOVER", null);
        assertEquals("DISCOVER_RESULT", discovered.getStringExtra("UAFIntentType"));
        assertEquals(Outcome.SUCCESS.getUafErrorCode(), discovered.getShortExtra("errorCode", (short) -1));
        JsonObject discoveryData = JsonParser.parseString(discovered.getStringExtra("discoveryData")).getAsJsonObject();
        assertTrue(discoveryData.get("availableAuthenticators").toString().contains(PIN_AAID));

        Intent accepted = runUafIntent("CHECK_POLICY", regRequest(PIN_AAID));
        assertEquals("CHECK_POLICY_RESULT", accepted.getStringExtra("UAFIntentType"));
        assertEquals(Outcome.SUCCESS.getUafErrorCode(), accepted.getShortExtra("errorCode", (short) -1));

        Intent unknown = runUafIntent("CHECK_POLICY", regRequest("ffff#ffff"));
        assertEquals(Outcome.NO_MATCH.getUafErrorCode(), unknown.getShortExtra("errorCode", (short) -1));
    }
}
