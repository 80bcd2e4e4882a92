package com.dorrotro.android.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorrotro.android.asmsdk.R;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.client.utils.Outcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {

    @Before
    public void resetStatics() {
        FreshProcess.reset();
    }

    private FutureTask<Outcome> answer;

    private TransactionActivity open(String transaction) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        String content = Base64.encodeToString(transaction.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        answer = new FutureTask<>(() -> new DefaultTransactionUI().openUI(app, content, "text/plain", null));
        new Thread(answer).start();

        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            if (started == null)
                Thread.sleep(10);
        }
        assertNotNull(started);
        return Robolectric.buildActivity(TransactionActivity.class, started).setup().get();
    }

    @Test
    public void confirmShowsTheTextAndSucceeds() throws Exception {
        TransactionActivity activity = open("Transfer 5 EUR");
        assertEquals("Transfer 5 EUR", ((TextView) activity.findViewById(R.id.transaction_text)).getText().toString());
        activity.findViewById(R.id.id_confirm_btn).performClick();
        assertEquals(Outcome.SUCCESS, answer.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void backCancels() throws Exception {
        open("Transfer 6 EUR").onBackPressed();
        assertEquals(Outcome.CANCELED, answer.get(5, TimeUnit.SECONDS));
    }
}
