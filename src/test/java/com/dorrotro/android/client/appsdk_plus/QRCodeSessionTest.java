package com.dorrotro.android.client.appsdk_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.util.Base64;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.FreshProcess;
import com.google.gson.JsonObject;

import fidoserver.FidoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class QRCodeSessionTest {
    private FidoServer server;
    private AppSDKPlus sdk;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        server = FidoServer.start(0);
        sdk = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg", server.url() + "/fido/auth", null, false),
                RuntimeEnvironment.getApplication());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String qrImage = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        for (String op : new String[] {"START_OOB_AUTH", "START_OOB_REG"}) {
            server.on(op, c -> {
                calls.add(c.str("operation") + " " + c.body.getAsJsonObject("oobMode"));
                FidoServer.Reply r = FidoServer.Reply.status("4000");
                r.body.addProperty("oobStatusHandle", "status-1");
                JsonObject qr = new JsonObject();
                qr.addProperty("qrImage", qrImage);
                JsonObject mode = new JsonObject();
                mode.add("qrCode", qr);
                r.body.add("modeResult", mode);
                return r;
            });
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JsonObject device(String info) {
        JsonObject device = new JsonObject();
        device.addProperty("id", "second-device");
        device.addProperty("info", info);
        JsonObject additional = new JsonObject();
        additional.add("device", device);
        return additional;
    }

    @Test
    public void signInOnAnotherDeviceIsPolledUntilDone() {
        server.on("STATUS_OOB_AUTH", c -> {
            calls.add("STATUS_OOB_AUTH " + c.str("oobStatusHandle"));
            boolean first = calls.stream().filter(s -> s.startsWith("STATUS")).count() == 1;
            FidoServer.Reply r = FidoServer.Reply.status(first ? "4005" : "4000");
            r.body.add("additionalInfo", device("Laptop"));
            if (!first) {
                r.body.addProperty("userName", "alice");
            }
            return r;
        });
        HashMap<String, String> extras = new HashMap<>();
        extras.put("qrType", "APP_ANY_RP");
        QRCodeSession session = sdk.getQRCodeForAuth(new SessionData(), extras);
        Bitmap bitmap = session.getBitmap();
        assertEquals(600, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());

        List<String> pending = new CopyOnWriteArrayList<>();
        session.waitForResult(new QRCodeSession.IOnQRPendingListener() {
            @Override
            public void onPending(JsonObject additionalInfo) {
                pending.add(additionalInfo.getAsJsonObject("device").get("info").getAsString());
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
        assertEquals(List.of("Laptop"), pending);
        assertEquals("alice", session.getAuthenticationData().profileData.get("userName"));
        assertEquals("STATUS_OOB_AUTH status-1", calls.get(calls.size() - 1));
        assertEquals("APP_ANY_RP", com.google.gson.JsonParser.parseString(calls.get(0).substring(15))
                .getAsJsonObject().get("qrType").getAsString());
    }

    @Test
    public void cancelWaitStopsPollingAndCancelsOnTheServer() {
        server.on("STATUS_OOB_REG", c -> {
            FidoServer.Reply r = FidoServer.Reply.status("4005");
            r.body.add("additionalInfo", device("Laptop"));
            return r;
        });
        server.on("CANCEL_STATUS_OOB_REG", c -> {
            calls.add("CANCEL_STATUS_OOB_REG " + c.str("oobStatusHandle"));
            return FidoServer.Reply.status("4000");
        });
        QRCodeSession session = sdk.getQRCodeForReg(new SessionData(), null);
        try {
            session.waitForResult(new QRCodeSession.IOnQRPendingListener() {
                @Override
                public void onPending(JsonObject additionalInfo) {
                    new Thread(session::cancelWait).start();
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
            });
            fail("waitForResult returned after cancelWait");
        } catch (AppSDKException e) {
            assertEquals(ResultType.CANCELED, e.getResultType());
        }
        assertTrue(calls.toString(), calls.contains("CANCEL_STATUS_OOB_REG status-1"));
    }
}
