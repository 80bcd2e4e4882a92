package com.dorrotro.android.client.oobsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.ActivityProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OobReceiverTest {
    private final List<String> configEvents = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        OobReceiver.instance().setURLs(null, null);
        OobReceiver.instance().setConfigurationListener(new OobReceiver.ConfigurationListener() {
            @Override
            public void configurationDidSave() {
                configEvents.add("saved");
            }

            @Override
            public void configurationWasIncorrect() {
                configEvents.add("incorrect");
            }
        });
    }

    @Test
    public void configIsKeptWithItsVersionAndReadBack() {
        OobReceiver receiver = OobReceiver.instance();
        receiver.setDefaultConfig(context, "{\"version\":\"1\",\"color\":\"red\"}");
        // the same version is not replaced by a default
        receiver.setDefaultConfig(context, "{\"version\":\"1\",\"color\":\"blue\"}");
        assertEquals("red", receiver.getCustomConfig(context).get("color").getAsString());

        assertTrue(receiver.processConfig(context, "{\"version\":\"1\",\"color\":\"green\"}"));
        // another version, or none, is refused and the kept config stays
        assertTrue(receiver.processConfig(context, "{\"version\":\"2\",\"color\":\"black\"}"));
        assertTrue(receiver.processConfig(context, "{\"color\":\"white\"}"));
        // what is not a JSON object is no config at all
        assertFalse(receiver.processConfig(context, "a|b64oobdata"));

        assertEquals("green", receiver.getCustomConfig(context).get("color").getAsString());
        assertEquals(List.of("saved", "incorrect", "incorrect"), configEvents);
    }

    @Test
    public void malformedMessagesAreRefusedAsInvalidQr() throws InterruptedException {
        for (String message : new String[] {"b64oobdata", "https://rp.example.com/oob?x=1", ""}) {
            ResultType[] result = new ResultType[1];
            CountDownLatch done = new CountDownLatch(1);
            OobReceiver.instance().processMessage(ActivityProxy.createFromAppContext(context, false), message,
                    new OobReceiver.ICompletionListener() {
                        @Override
                        public void onComplete(ActivityProxy activity, ResultType resultType, String refID, AppSDK2.Operation operation) {
                            result[0] = resultType;
                            done.countDown();
                        }
                    });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(message, ResultType.INVALID_QR, result[0]);
        }
    }
}
