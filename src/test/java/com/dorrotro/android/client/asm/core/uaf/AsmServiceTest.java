/*
 * Exercises two entry points to the ASM. AsmService's IUafAsmService stub takes JSON request
 * strings, and AsmActivity reads a request from the intent's message extra and answers through its
 * result intent. The service test sends GetInfo, GetRegistrations, Deregister, Register,
 * Authenticate and a wrong-version request, all for the PIN authenticator, and checks each status.
 * The service has no activity, so a request that needs the pin pad fails. The activity test checks
 * that a launch without a calling activity is cancelled while a known caller gets a GetInfo
 * answer.
 */
package com.dorrotro.android.client.asm.core.uaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.uaf.asm.service.IUafAsmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import androidkeystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AsmServiceTest {
    private static final String GET_INFO = "{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":0}}";

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AndroidKeyStoreProvider.install();
    }

    /**
     * Finds the PIN authenticator by its aaid in a GetInfo response and returns its
     * authenticatorIndex field. It fails the test if no entry has that aaid.
     */
    private static int pinIndex(JsonObject getInfoResponse) {
        var authenticators = getInfoResponse.getAsJsonObject("responseData").getAsJsonArray("Authenticators");
        for (int i = 0; i < authenticators.size(); i++) {
            if (authenticators.get(i).getAsJsonObject().get("aaid").getAsString().equals("4e4e#4015")) {
                return authenticators.get(i).getAsJsonObject().get("authenticatorIndex").getAsInt();
            }
        }
        throw new AssertionError("PIN authenticator missing: " + getInfoResponse);
    }

    @Test
    public void boundServiceAnswersEachRequestType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the test process uid this package's name in the package manager shadow.
        shadowOf(context.getPackageManager()).setPackagesForUid(Process.myUid(), context.getPackageName());
        AsmService service = Robolectric.buildService(AsmService.class).create().get();
        // Binds with the operation action and wraps the returned binder as the AIDL interface, so
        // the calls stay in-process.
        IUafAsmService asm = IUafAsmService.Stub.asInterface(service.onBind(new Intent("org.fidoalliance.aidl.FIDO_OPERATION")));

        JsonObject info = JsonParser.parseString(asm.sendRequest(GET_INFO)).getAsJsonObject();
        assertEquals(0, info.get("statusCode").getAsInt());
        int pin = pinIndex(info);
        JsonObject pinInfo = info.getAsJsonObject("responseData").getAsJsonArray("Authenticators").get(pin).getAsJsonObject();
        assertEquals("UAFV1TLV", pinInfo.get("assertionScheme").getAsString());
        assertEquals(4, pinInfo.get("userVerification").getAsInt());
        assertTrue(pinInfo.get("icon").getAsString().startsWith("data:image/png;base64,"));

        // A common request prefix left open after the comma: each request appends its requestType
        // and closes the object.
        String head = "{\"asmVersion\":{\"major\":1,\"minor\":0},\"authenticatorIndex\":" + pin + ",";
        JsonObject regs = JsonParser.parseString(asm.sendRequest(head + "\"requestType\":\"GetRegistrations\"}")).getAsJsonObject();
        assertEquals(0, regs.get("statusCode").getAsInt());
        // Fresh process state, so there are no registrations yet.
        assertEquals(0, regs.getAsJsonObject("responseData").getAsJsonArray("appRegs").size());

        JsonObject dereg = JsonParser.parseString(asm.sendRequest(head
                + "\"requestType\":\"Deregister\",\"args\":{\"appID\":\"https://rp.example\",\"keyID\":\"\"}}")).getAsJsonObject();
        // Deregistering with nothing registered still answers 0.
        assertEquals(0, dereg.get("statusCode").getAsInt());

        // the service has no activity: the PIN matcher cannot show its screen, the ASM answers with an error
        JsonObject reg = JsonParser.parseString(asm.sendRequest(head + "\"requestType\":\"Register\",\"args\":"
                + "{\"appID\":\"https://rp.example\",\"username\":\"alice\",\"finalChallenge\":\"ZmM\",\"attestationType\":15880}}")).getAsJsonObject();
        // Status 1 carries its failure detail in the first exts entry.
        assertEquals(1, reg.get("statusCode").getAsInt());
        assertEquals("dorrotro.exception", reg.getAsJsonArray("exts").get(0).getAsJsonObject().get("id").getAsString());

        JsonObject auth = JsonParser.parseString(asm.sendRequest(head + "\"requestType\":\"Authenticate\",\"args\":"
                + "{\"appID\":\"https://rp.example\",\"finalChallenge\":\"ZmM\"}}")).getAsJsonObject();
        assertEquals(2, auth.get("statusCode").getAsInt()); // access denied: no registration

        // The same kind of request with asmVersion major 2 is refused with status 1.
        JsonObject badVersion = JsonParser.parseString(asm.sendRequest("{\"requestType\":\"GetRegistrations\",\"asmVersion\":{\"major\":2,\"minor\":0},\"authenticatorIndex\":" + pin + "}")).getAsJsonObject();
        assertEquals(1, badVersion.get("statusCode").getAsInt());
    }

    @Test
    public void activityAnswersItsCallerAndRefusesAnUnknownOne() {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION").putExtra("message", GET_INFO);

        ActivityController<AsmActivity> unknown = Robolectric.buildActivity(AsmActivity.class, intent).create();
        // Created without startActivityForResult, the activity has no calling activity. It
        // finishes cancelled with a message that names startActivityForResult.
        assertEquals(AsmActivity.CANCELED_RESULT_CODE, shadowOf(unknown.get()).getResultCode());
        assertTrue(shadowOf(unknown.get()).getResultIntent().getStringExtra("message").contains("startActivityForResult"));

        ActivityController<AsmActivity> known = Robolectric.buildActivity(AsmActivity.class, intent);
        // The calling component is set before setup, because the check already takes effect during
        // create.
        shadowOf(known.get()).setCallingActivity(new ComponentName("com.example.rp", "com.example.rp.Main"));
        known.setup();
        // Waits for the answer for up to 200 rounds. Each round advances the main looper by 50 ms
        // and sleeps 20 ms of real time, and the loop stops once a result intent appears.
        for (int i = 0; i < 200 && shadowOf(known.get()).getResultIntent() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(known.get()).getResultCode());
        String message = shadowOf(known.get()).getResultIntent().getStringExtra("message");
        assertNotNull(message);
        JsonObject response = JsonParser.parseString(message).getAsJsonObject();
        assertEquals(0, response.get("statusCode").getAsInt());
        // Called only to assert that the PIN authenticator is listed.
        pinIndex(response);
    }
}
