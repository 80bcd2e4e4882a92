/*
 * Opens DefaultTransactionUI on a background task, takes the TransactionActivity it starts, and
 * acts on it from the test thread. The task's Outcome is what openUI returns: SUCCESS after
 * confirm and CANCELED after back.
 */
package com.dorrotro.android.client.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorrotro.android.asmsdk.R;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.host.Background;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    /**
     * Set by open. Each test reads its Outcome with a 5 second limit after acting on the activity.
     */
    private FutureTask<Outcome> answer;

    private TransactionActivity open(String transaction) {
        Application app = RuntimeEnvironment.getApplication();
        // The text is sent as URL-safe Base64 of its UTF-8 bytes, without padding or line breaks,
        // with content type text/plain.
        String content = Base64.encodeToString(transaction.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        answer = Background.start(() -> new DefaultTransactionUI().openUI(app, content, "text/plain", null));
        // Waits for the activity that openUI started on the application context.
        return Background.startedActivity(app, TransactionActivity.class).get();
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
